/*
 * Pulls orders from a REST API reached per credential domain, turns them into Sale objects and
 * sends status changes back. fetchEvents pages through "pedido/" for each credential, listing
 * orders changed since one day before REQUEST_DATE. fetchOrder loads one order by label and tags
 * it with that credential's domain under "token". populateSale maps that JSON into the sale's
 * address, customer, items and payment. Every HTTP call goes through requestWithRetry, which picks
 * an Authorization header from config2's "credentials" and refreshes and retries on status 0, 401
 * or 403. config2 is shared state filled by onBeforeSync and must be loaded before any credentials
 * are read.
 */
package core.integration;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.JsonUtils;
import core.beerpass.net.Address;
import core.enums.ChargeType;
import core.enums.TransactionType;
import core.invoice.model.Customer;
import core.invoice.model.Product;
import core.invoice.model.Sale;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PedidosIntegration extends DeliveryIntegration {

    public PedidosIntegration(String sourceType, String appName) {
        super(sourceType, appName);
    }

    /**
     * Shared singleton, volatile so the double-checked lock in getInstance sees a fully built
     * object.
     */
    private static volatile PedidosIntegration instance;
    /**
     * Auth configuration from requestAuthKeys: a "credentials" array whose entries carry "domain"
     * and "token", plus "REQUEST_DATE". It stays null until onBeforeSync runs.
     */
    private JSONObject config2;

    /**
     * Only the first caller builds the instance and calls startIfEnabled; later callers get that
     * same object whatever name and app they pass.
     */
    public static PedidosIntegration getInstance(String name, String app) {
        if (instance == null) {
            synchronized (PedidosIntegration.class) {
                if (instance == null) {
                    instance = new PedidosIntegration(name, app);
                    instance.startIfEnabled();
                }
            }
        }
        return instance;
    }

    @Override
    void onBeforeSync() throws Exception {
        // Reloads auth keys; fetchEvents calls it lazily and requestWithRetry calls it when
        // needsRefresh is true.
        config2 = requestAuthKeys();
    }

    @Override
    public List<OrderData> fetchEvents() throws Exception {
        if (FormatUtils.isNull(config2)) {
            onBeforeSync();
        }
        JSONArray keys = config2.optJSONArray("credentials");
        if (FormatUtils.isNull(keys)) {
            throw new java.lang.Exception("Erro ao recuperar as chaves da integração. [" + getName() + "]");
        }
        List<OrderData> events = new ArrayList<>();
        Exception error = null;
        for (JSONObject e : (Iterable<JSONObject>) (Iterable) keys) {
            // Paging restarts at 1 for each credential and stops on an empty response, empty JSON,
            // an empty order list, the last page or any exception.
            int page = 1;
            while (true) {
                JSONObject data = new JSONObject();
                final String token = e.optString("domain");
                try {
                    // The window starts one day before REQUEST_DATE; for a REQUEST_DATE at 10:00,
                    // lastupdate_gte is 10:00 the day before, so recently updated orders are
                    // listed again.
                    long time = config2.optLong("REQUEST_DATE");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(time);
                    calendar.add(Calendar.DATE, -1);
                    data.put("lastupdate_gte", FormatUtils.formatDateTime(calendar.getTime()));
                    data.put("pagina", page);
                    // The credential's domain is passed as the token so requestWithRetry selects
                    // both the host and the matching Authorization header.
                    String resp = request("pedido/", "GET", token, data);
                    if (FormatUtils.isEmptyText(resp)) {
                        break;
                    }
                    JSONObject json = new JSONObject(resp);
                    if (json.isEmpty()) {
                        break;
                    }
                    JSONArray orders = json.optJSONObject("pedidos").optJSONArray("pedido");
                    if (orders.isEmpty()) {
                        break;
                    }
                    orders.forEach(item -> {
                        JSONObject order = (JSONObject) item;
                        OrderData json2 = new OrderData();
                        json2.setId(order.optString("id"));
                        json2.setLabel(order.optString("id"));
                        json2.setType(order.optString("status").toUpperCase());
                        json2.setExtra(order.optString("data"));
                        json2.setNote(token);
                        json2.setReference(getName());
                        // Orders with status "1" are left out of the events.
                        if (!"1".equals(json2.getType())) {
                            events.add(json2);
                        }
                    });
                    // With totalPaginas 3, pages 1 and 2 continue and page 3 stops; a missing
                    // field reads as 0, so only one page is fetched.
                    int total = json.optInt("totalPaginas");
                    if (total <= page) {
                        break;
                    }
                } catch (Exception ex) {
                    // A failure ends paging for this credential only; the other credentials still
                    // run and only the last error is kept.
                    error = ex;
                    break;
                }
                page++;
            }
        }
        // A FileNotFoundException is swallowed and the events gathered so far are returned; any
        // other error is rethrown and the events are discarded.
        if (!FormatUtils.isNull(error) && !(error instanceof FileNotFoundException)) {
            throw error;
        }
        return events;
    }

    @Override
    JsonObject fetchOrder(OrderData event) {
        try {
            // The label holds the order id and the note holds the credential domain set in
            // fetchEvents, so the order is fetched from the same host.
            JsonObject json = FormatUtils.parseJsonObject(request(String.format("pedido/%s", event.getLabel()), "GET", event.getNote(), (JSONObject) null));
            if (json == null) {
                return null;
            }
            JsonObject object = JsonUtils.getJsonObject(json, "pedidos");
            if (FormatUtils.isNull(object)) {
                return null;
            }
            JsonArray array = object.getAsJsonArray("pedido");
            if (FormatUtils.isNull(array) || array.isEmpty()) {
                return null;
            }
            // Only the first entry of pedidos.pedido is used; "token" is added so populateSale can
            // record the source company.
            JsonObject order = array.get(0).getAsJsonObject();
            if (!FormatUtils.isNull(order)) {
                order.addProperty("token", event.getNote());
            }
            return order;
        } catch (Exception ex) {
            // Any failure is printed and ends as null, the same as a missing order.
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void populateSale(Sale sale, JsonObject document, OrderData event) throws Exception {
        sale.setExternalCode(getRequiredString(document, "id"));
        sale.setSourceCompany(getRequiredString(document, "token"));

        // A delivery method containing "retirar" is a pickup and no address is built; otherwise
        // buildShippingAddress must succeed or the order is rejected.
        if (getRequiredString(document, "entrega_metodo").contains("retirar")) {
            sale.setDeliveryType(TransactionType.WITHDRAWAL.name());
        } else {
            sale.setAddress(buildShippingAddress(document));
            sale.setDeliveryType(TransactionType.DELIVERY.name());
        }

        sale.setCustomer(parseCustomer(getRequiredObject(document, "cadastro")));
        sale.setSaleStart(getRequiredString(document, "data"));
        // The order has no separate end time, so the end equals the start.
        sale.setSaleEnd(sale.getSaleStart());

        String deliveryTime = JsonUtils.getString(document, "entrega_agendam_data");
        String deliveryHour = JsonUtils.getString(document, "entrega_agendam_periodo");

        // The period's text before the first underscore is appended as the hour; for example,
        // period "08_12" adds "08". A period with no underscore, or one that starts with an
        // underscore, is ignored.
        if (!FormatUtils.isEmptyText(deliveryTime)) {
            if (!FormatUtils.isEmptyText(deliveryHour) && deliveryHour.indexOf("_") > 0) {
                deliveryTime = String.format("%s %s", deliveryTime, deliveryHour.substring(0, deliveryHour.indexOf("_")));
            }
            sale.setDeliveryDate(deliveryTime);
        }

        // getRequiredObject and getRequiredArray are used, so an order without itens.item fails
        // here.
        fillItems(getRequiredArray(getRequiredObject(document, "itens"), "item"), sale);
        fillPayment(document, sale);

        sale.setObservation(JsonUtils.getString(document, "observacao"));

        applyAddress(sale, document, "id");
    }

    private Address buildShippingAddress(JsonObject document) throws Exception {
        Address shipping = new Address();
        shipping.setType(ChargeType.SHIPPING.name());
        shipping.setZipCode(JsonUtils.getString(document, "end_entrega_cep"));
        shipping.setStreet(JsonUtils.getString(document, "end_entrega_endereco"));
        shipping.setNumber(JsonUtils.getString(document, "end_entrega_numero"));
        shipping.setDistrict(JsonUtils.getString(document, "end_entrega_bairro"));
        shipping.setCity(JsonUtils.getString(document, "end_entrega_cidade"));
        shipping.setState(JsonUtils.getString(document, "end_entrega_uf"));
        appendNote(shipping, JsonUtils.getString(document, "end_entrega_complemento"), JsonUtils.getString(document, "end_entrega_referencia"));
        // An incomplete shipping address makes the order incompatible and it is rejected.
        if (shipping.isComplete() == false) {
            throw new IntegrationException("Pedido sem compatibilidade de endereço.");
        }
        return shipping;
    }

    private Customer parseCustomer(JsonObject customer) {
        // A phone is set only when both area code and number are present, joined with no
        // separator; otherwise it is null.
        String phone = null, ddd = JsonUtils.getString(customer, "celular_ddd"), cell = JsonUtils.getString(customer, "celular");
        if (!FormatUtils.isEmptyText(ddd) && !FormatUtils.isEmptyText(cell)) {
            phone = ddd + cell;
        }
        return buildCustomer(JsonUtils.getString(customer, "nome"),
                JsonUtils.getString(customer, "id"),
                JsonUtils.getString(customer, "cpfcnpj"),
                phone);
    }

    private void fillItems(JsonArray items, Sale sale) throws Exception {
        // The product and combo lists start empty before addItems fills them from the item array.
        sale.setProducts(new ArrayList<>());
        sale.setCombos(new ArrayList<>());
        addItems(sale, items,
                "product_name",
                "product_code",
                "quantity",
                "price",
                null
        );
    }

    @Override
    void fillItem(Product product, JsonObject item, boolean classic) throws Exception {
        // The item's "obs" text goes to addSerialNumbers and its "extras" array to the attribute
        // handling. The field names are passed here as name, code, price, quantity, while
        // fillItems passes name, code, quantity, price.
        addSerialNumbers(product, JsonUtils.getString(item, "obs"));
        JsonArray extras = JsonUtils.getJsonArray(item, "extras");
        addAttributesAndAdditionals(product,
                extras,
                "product_name",
                "product_code",
                "price",
                "quantity",
                classic
        );
    }

    private void fillPayment(JsonObject document, Sale sale) throws Exception {
        // All four amounts come from readAmount, so each is a BigDecimal.
        BigDecimal total = readAmount(document, "total"),
                discount = readAmount(document, "desconto"),
                tax = readAmount(document, "acrescimo"),
                delivery = readAmount(document, "entrega_valor");
        sale.setTotalValue(total.doubleValue());
        sale.setDiscount(discount.doubleValue());
        // Total and discount are set first; applyTotal then works with the delivery fee.
        applyTotal(sale, delivery);
        // The surcharge is stored, rounded to cents, only when it is non-zero.
        if (!FormatUtils.isZeroDecimal(tax)) {
            sale.setTaxValue(FormatUtils.roundToCents(tax).doubleValue());
        }
        // The amount charged is the same "total" field read again.
        BigDecimal pay = readAmount(document, "total");
        String mode = JsonUtils.getString(document, "pagto_metodo_nome");
        String name = JsonUtils.getString(document, "pagto_metododesc");
        boolean paid = "Y".equals(JsonUtils.getString(document, "pago"));
        sale.setExchangeFor(JsonUtils.getString(document, "pagto_troco"));
        // A zero total creates no payment, though the change request is still recorded.
        if (FormatUtils.isZeroDecimal(pay) && FormatUtils.isZeroDecimal(total)) {
            return;
        }
        // The payment name falls back from the method description to the method name, then to
        // "Pagar ao Receber".
        if (FormatUtils.isEmptyText(name)) {
            name = mode;
        }
        if (FormatUtils.isEmptyText(name)) {
            name = "Pagar ao Receber";
        }
        // pago "Y" gives an online payment. Otherwise a name of "dinheiro", or a non-zero change
        // value, gives a cash payment; anything else becomes a credit payment. For example, pago
        // "N" with name "dinheiro" records cash for the full total.
        if (paid) {
            createNamedOnlinePayment(sale, name, pay.doubleValue());
        } else if ("dinheiro".equals(name) || !FormatUtils.isZeroDecimal(FormatUtils.parseDecimalOrZero(sale.getChangeValue()))) {
            createMoneyPayment(sale, pay.doubleValue());
        } else {
            createCreditPayment(sale, name, pay.doubleValue());
        }
    }

    @Override
    public Sale applyStatus(Sale sale, String appStatus) {
        String status = null;
        // App status "6" maps to local "2" and "3" maps to "3"; every other value maps to "1".
        switch (appStatus) {
            case "6" ->
                status = "2";
            case "3" ->
                status = "3";
            default ->
                status = "1";
        }
        if (FormatUtils.isEmptyText(status)) {
            return sale;
        }
        // The raw app status is kept alongside the mapped local id.
        sale.setSourceStatus(appStatus);
        sale.setStatusId(status);
        return sale;
    }

    @Override
    public Sale applyStatusWithData(Sale sale, String status, JSONObject document) throws Exception {
        JSONObject data = new JSONObject();
        // Only statuses in getStatusSequence are accepted. The new status is sent as a
        // form-encoded integer, so a non-numeric value becomes 0.
        if (!getStatusSequence().contains(status)) {
            throw new IntegrationException("Status inválido para integração " + getDisplayName());
        }
        data.put("status", FormatUtils.parseIntOrZero(status));
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // The stored external code and source company (the credential domain) target the same
        // order on the same host it came from.
        requestWithRetry(String.format("pedido/%s", sale.getExternalCode()), "PUT", sale.getSourceCompany(), data, headers);
        return applyStatus(sale, status);
    }

    @Override
    public String getExtraInfo() {
        return "3";
    }

    @Override
    public boolean isIgnoredStatus(String status) {
        return "3".equals(status);
    }

    @Override
    public boolean isActiveStatus(String status) {
        return "4".equals(status);
    }

    @Override
    public String getTrigger() {
        return "2";
    }

    @Override
    public List<String> getExtraStatuses() {
        return Collections.singletonList("2");
    }

    @Override
    public List<String> getStatusSequence() {
        // App statuses in workflow order, with "3" (mapped to cancelled) placed last.
        return Arrays.asList("1", "2", "4", "5", "6", "3");
    }

    @Override
    public boolean isFinalized(String status) {
        return Arrays.asList("6", "3").contains(status);
    }

    @Override
    public void setIntegrationStatus(String status, IntegrationStatus defaultStatus) throws Exception {
        // Changing the integration status is not supported here and always throws.
        throw new Exception("Não é possível alterar o status da integração " + getDisplayName());
    }

    @Override
    public Map<String, OrderStatus2> getStatusConfigs() {
        // Maps each app status code to the shared OrderStatus2 values.
        return ImmutableMap.<String, OrderStatus2>builder()
                .put("1", OrderStatus2.UNDEFINED)
                .put("2", OrderStatus2.PLACED)
                .put("4", OrderStatus2.CONFIRMED)
                .put("5", OrderStatus2.DISPATCHED_OR_READY_FOR_PICKUP)
                .put("6", OrderStatus2.CONCLUDED)
                .put("3", OrderStatus2.CANCELLED)
                .build();
    }

    public String requestWithRetry(String path, String method, String token, JSONObject data, Map<String, String> headers) throws Exception {
        // Receives the HTTP status code from sendRequest and is read after each attempt.
        final AtomicInteger status = new AtomicInteger();
        final String url = "https://%s/api/";
        // At most three attempts; a missing credentials array also uses up an attempt after
        // onStatusSync.
        int attempts = 0;
        String uri = null;
        do {
            String response = null;
            if (needsRefresh()) {
                onBeforeSync();
            }
            JSONArray authArray = config2.optJSONArray("credentials");
            if (FormatUtils.isNull(authArray)) {
                onStatusSync();
                attempts++;
                continue;
            }
            for (JSONObject e : (Iterable<JSONObject>) (Iterable) authArray) {
                // The matching entry is the one whose domain equals the token; an empty token
                // takes the first entry. Its token becomes the Authorization header.
                uri = e.optString("domain");
                if (FormatUtils.isEmptyText(token) || token.equals(uri)) {
                    headers.put("Authorization", e.optString("token"));
                    break;
                }
            }
            String body = FormatUtils.isNull(data) ? null : data.toString();
            Exception error = null;
            String target = path;
            // For GET, the data becomes a query string. For PUT, it becomes form parameters with
            // the first "&" removed, for example "&status=4" becomes "status=4". Other methods
            // send the JSON text.
            if (!FormatUtils.isNull(data)) {
                if ("GET".equals(method)) {
                    target = path + ApiClient.toQueryString(data);
                } else if ("PUT".equals(method)) {
                    body = ApiClient.appendParams(null, data).replaceFirst("&", "");
                }
            }
            try {
                response = sendRequest(String.format(url, uri), target, method, body, headers, res -> res,
                        res -> true, false, status);
            } catch (Exception ex) {
                error = ex;
            }
            // No response or rejected credentials: refresh and try again
            int stt = status.get();
            if (stt == 0 || stt == 401 || stt == 403) {
                onStatusSync();
            } else {
                // Any other status ends the loop: a captured exception is rethrown, otherwise the
                // response is returned.
                if (!FormatUtils.isNull(error)) {
                    throw error;
                }
                return response;
            }
            attempts++;
        } while (attempts < 3);
        // Reached only after three attempts ended in auth or connection failures.
        throw new Exception("Erro ao autenticar a integração " + getDisplayName());
    }

    public String request(String uri, String method, String domain, JSONObject body) throws Exception {
        // A new header map is used on every call because requestWithRetry writes the Authorization
        // header into it.
        return requestWithRetry(uri, method, domain, body, new HashMap<>());
    }
}
