/*
 * Pulls orders from a delivery service's HTTP API, one merchant token at a time, maps each order
 * into a Sale, and posts status changes back to the service. onBeforeSync loads the auth keys into
 * the shared settings field. fetchEvents keeps each raw order JSON in an OrderData note, and
 * fetchOrder later re-parses it for populateSale. populateSale fills in address, customer, items
 * and payments. Every HTTP call goes through request, which picks the token, sets the
 * Authorization header, and reloads keys and retries when authentication fails.
 */
package core.integration;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.JsonUtils;
import core.enums.ChargeType;
import core.enums.TransactionType;
import core.beerpass.net.Address;
import core.invoice.model.Customer;
import core.invoice.model.Product;
import core.invoice.model.Sale;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The unchecked suppression covers the raw casts that iterate a JSONArray as Iterable<JSONObject>.
 * Those casts fail with a ClassCastException if any token entry is not a JSONObject.
 */
@SuppressWarnings("unchecked")
public class TokenIntegration extends DeliveryIntegration {

    /**
     * Lazily created single instance. Only the arguments of the first getInstance call are used,
     * and later calls return that same object whatever they pass.
     */
    private static volatile TokenIntegration instance;
    /**
     * Auth keys returned by requestAuthKeys, always holding a "tokens" array after onBeforeSync.
     * Each entry is read for url, merchant_id, expires_in and access_token. The field stays null
     * until the first load.
     */
    private JSONObject settings;

    public TokenIntegration(String service, String id) {
        super(service, id);
    }

    public static TokenIntegration getInstance(String service, String id) {
        if (instance == null) {
            synchronized (TokenIntegration.class) {
                if (instance == null) {
                    instance = new TokenIntegration(service, id);
                    // The instance is started inside the lock, so startIfEnabled runs once, on
                    // first creation only.
                    instance.startIfEnabled();
                }
            }
        }
        return instance;
    }

    @Override
    void onBeforeSync() throws Exception {
        this.settings = requestAuthKeys();

        // A response without a "tokens" array is treated as a single token and wrapped in a
        // one-element array, so all callers can iterate tokens the same way.
        if (!this.settings.has("tokens")) {
            this.settings.put("tokens", new JSONArray().put(this.settings));
        }
    }

    @Override
    boolean needsRefresh() {
        // True when keys were never loaded or hold no token list. request checks this before every
        // attempt.
        return FormatUtils.isNull(this.settings) ||
                FormatUtils.isNull(this.settings.optJSONArray("tokens"));
    }

    @Override
    public List<OrderData> fetchEvents() throws Exception {
        if (FormatUtils.isNull(this.settings)) {
            // Keys are loaded lazily on the first fetch.
            onBeforeSync();
        }

        JSONArray tokens = this.settings.optJSONArray("tokens");
        if (FormatUtils.isNull(tokens))
            throw new Exception("Erro ao recuperar as chaves da integração. [" + getName() + "]");

        ArrayList<OrderData> events = new ArrayList<>();
        Exception error = null;

        // Orders are fetched once per token. The token's merchant_id tells request which access
        // token to send.
        for (JSONObject token : (Iterable<JSONObject>) (Iterable) tokens) {
            JSONObject params = new JSONObject();
            String merchantId = token.optString("merchant_id");

            try {
                String responseStr = request("orders.json", "GET", merchantId, params);

                // An empty body means this merchant has no orders and is skipped.
                if (FormatUtils.isEmptyText(responseStr))
                    continue;

                JSONArray items = new JSONArray(responseStr);

                items.forEach(object -> {
                    JSONObject orderData = (JSONObject) object;

                    // Every order becomes a PLACED event. The whole order JSON goes into the note
                    // so fetchOrder can rebuild it without another call.
                    OrderData eventData = new OrderData();
                    eventData.setId(orderData.optString("id"));
                    eventData.setLabel(orderData.optString("reference"));
                    eventData.setType("PLACED");

                    eventData.setExtra(FormatUtils.formatDateTime(
                            FormatUtils.parseDateTimeSeconds(orderData.optString("createdAt"))));

                    eventData.setNote(orderData.toString());
                    eventData.setReference(getName());

                    events.add(eventData);
                });
            } catch (Exception e) {
                // Only the last failure is kept, and the remaining tokens are still fetched. A
                // FileNotFoundException is not rethrown, so that token simply adds no events.
                error = e;
            }
        }

        if (!FormatUtils.isNull(error) && !(error instanceof FileNotFoundException))
            throw error;

        return events;
    }

    @Override
    JsonObject fetchOrder(OrderData data) throws Exception {
        // No network call is made; the order is re-parsed from the note written by fetchEvents.
        return FormatUtils.parseJsonObject(data.getNote());
    }

    @Override
    public void populateSale(Sale sale, JsonObject order, OrderData data) throws Exception {
        // The reference becomes the external code, which applyStatusWithData uses as the order id
        // in the status URL when matchesSale is true.
        sale.setExternalCode(getRequiredString(order, "reference"));

        JsonObject merchant = JsonUtils.getJsonObject(order, "merchant");
        // The merchant id is stored as the source company. applyStatusWithData passes it back to
        // request to choose the matching token.
        if (!FormatUtils.isNull(merchant))
            sale.setSourceCompany(getRequiredString(merchant, "id"));

        String deliveryType = getRequiredString(order, "type");
        // Only the "DELIVERY" type needs an address. Any other value is recorded as a withdrawal.
        if ("DELIVERY".equals(deliveryType)) {
            JsonObject delivery = getRequiredObject(order, "deliveryAddress");
            Address address = buildAddress(delivery);

            sale.setAddress(address);
            sale.setDeliveryType(TransactionType.DELIVERY.name());
        } else {
            sale.setDeliveryType(TransactionType.WITHDRAWAL.name());
        }

        JsonObject customerObj = getRequiredObject(order, "customer");
        Customer customer = buildCustomer(customerObj);
        sale.setCustomer(customer);

        String createdAtStr = FormatUtils.formatDateTime(
                FormatUtils.parseDateTimeSeconds(getRequiredString(order, "createdAt")));

        sale.setSaleStart(createdAtStr);
        // Start and end are the same instant, the order creation time.
        sale.setSaleEnd(sale.getSaleStart());

        String scheduleDateTime = JsonUtils.getString(order, "scheduleDateTime");
        // A scheduled time is optional; without one no delivery date is set.
        if (!FormatUtils.isEmptyText(scheduleDateTime)) {
            String scheduleDeliveryDateTime = FormatUtils.formatDateTime(
                    FormatUtils.parseDateTimeSeconds(scheduleDateTime));

            sale.setDeliveryDate(scheduleDeliveryDateTime);
        }

        JsonArray items = getRequiredArray(order, "items");
        addItems(items, sale);

        addPayments(order, sale);

        String observation = JsonUtils.getString(order, "observations");
        sale.setObservation(observation);

        applyAddress(sale, order, "shortReference");
    }

    /**
     * Monta um endereço padronizado a partir do endereço de entrega do pedido.
     */
    private Address buildAddress(JsonObject delivery) throws Exception {
        Address address = new Address();

        address.setType(ChargeType.SHIPPING.name());
        address.setZipCode(JsonUtils.getString(delivery, "postalCode"));
        address.setStreet(JsonUtils.getString(delivery, "streetName"));
        address.setNumber(JsonUtils.getString(delivery, "streetNumber"));
        address.setDistrict(JsonUtils.getString(delivery, "neighboardhood"));
        address.setCity(JsonUtils.getString(delivery, "city"));
        address.setState(JsonUtils.getString(delivery, "state"));

        String reference = JsonUtils.getString(delivery, "reference");
        String complement = JsonUtils.getString(delivery, "complement");

        appendNote(address, reference, complement);

        // An incomplete address aborts the whole sale mapping with an IntegrationException.
        if (!address.isComplete())
            throw new IntegrationException("Pedido sem compatibilidade de endereço.");

        return address;
    }

    /**
     * Monta os dados do cliente a partir do JSON do payload.
     */
    private Customer buildCustomer(JsonObject customerObj) {
        String name = JsonUtils.getString(customerObj, "name");
        String identifier = JsonUtils.getString(customerObj, "id");
        String taxId = JsonUtils.getString(customerObj, "taxPayerIdentificationNumber");
        String phone = JsonUtils.getString(customerObj, "phone");

        return buildCustomer(name, identifier, taxId, phone);
    }

    /**
     * Converte os itens do Token em produtos do Sale.
     */
    private void addItems(JsonArray items, Sale sale) throws Exception {
        // Products and combos start as new empty lists before the shared helper fills them using
        // this service's key names.
        sale.setProducts(new ArrayList<>());
        sale.setCombos(new ArrayList<>());

        addItems(sale, items, "name", "externalCode", "quantity", "price", "totalPrice");
    }

    @Override
    void fillItem(Product product, JsonObject item, boolean isCombo) throws Exception {
        JsonArray subItems;
        String notes, label;

        notes = JsonUtils.getString(item, "observations");
        // Item observations are passed to addSerialNumbers.
        addSerialNumbers(product, notes);

        label = "name";
        String codeKey = "externalCode";
        String priceKey = "price";
        String qtyKey = "quantity";
        // Sub-items are read with the same key names as top-level items.
        subItems = JsonUtils.getJsonArray(item, "subItems");
        addAttributesAndAdditionals(product, subItems, label, codeKey, priceKey, qtyKey, isCombo);
    }

    /**
     * Monta pagamentos online, crédito e dinheiro a partir do payload Token.
     */
    private void addPayments(JsonObject order, Sale sale) throws Exception {
        String code, name;
        BigDecimal additionalFee, total, logisticsFee, cashTotal, discount, balance, logisticsBalance,
                totalPrice;

        totalPrice = readAmount(order, "totalPrice");
        additionalFee = readAmount(order, "additionalFee");
        logisticsFee = BigDecimal.ZERO;

        discount = readAmount(order, "discount");
        total = readAmount(order, "deliveryFee");

        // A delivery fee is split in one of two ways. When the fee is not charged and the sale
        // source matches, the fee is kept by logistics and removed from the totals. Otherwise it
        // is added to the additional fee.
        if (!FormatUtils.isZeroDecimal(total)) {
            if (!loadConfig().isDeliveryFeeCharged() && matchesSaleSource(sale)) {
                logisticsFee = logisticsFee.add(total);
            } else {
                additionalFee = additionalFee.add(total);
            }
        }

        // Example: totalPrice 50 with a logistics fee of 8 gives a total value of 42.
        sale.setTotalValue(totalPrice.subtract(logisticsFee).doubleValue());
        sale.setDiscount(discount.doubleValue());

        cashTotal = BigDecimal.ZERO;

        for (JsonElement element : getRequiredArray(order, "payments")) {
            JsonObject payment = element.getAsJsonObject();

            code = getRequiredString(payment, "code");
            name = getRequiredString(payment, "name");

            total = readAmount(payment, "value");
            balance = readAmount(payment, "cashChange");
            // Change is subtracted so the amount reflects what is kept. For example, value 50 with
            // cashChange 10 counts as 40.
            total = total.subtract(balance);

            boolean prepaid = JsonUtils.getBoolean(payment, "prepaid");

            // Desconta dos pagamentos a taxa de entrega que fica com a logística
            if (!FormatUtils.isZeroDecimal(logisticsFee)) {
                // The logistics fee is absorbed from payments in order. With a fee of 8, a first
                // payment of 5 becomes 0 and leaves 3 of the fee. A next payment of 45 then
                // becomes 42 and leaves 0.
                logisticsBalance = total.subtract(logisticsFee);
                if (FormatUtils.isNegativeDecimal(logisticsBalance))
                    logisticsBalance = BigDecimal.ZERO;

                logisticsFee = logisticsFee.subtract(total.subtract(logisticsBalance));
                total = logisticsBalance;
            }

            // Payments reduced to zero produce no payment entry.
            if (FormatUtils.isZeroDecimal(total))
                continue;

            // Prepaid payments, and all payments when this integration is the sale's source
            // logistic, are recorded as online.
            if (prepaid || getName().equals(sale.getSourceLogistic())) {
                createOnlinePayment(sale, total.doubleValue());
                continue;
            }

            // Anything not identified as cash by name or code becomes a credit payment under its
            // own name.
            if (!"Dinheiro".equals(name) && !"DIN".equals(code)) {
                createCreditPayment(sale, name, total.doubleValue());
                continue;
            }

            cashTotal = cashTotal.add(total);
        }

        // All cash payments are merged into a single money payment.
        if (!FormatUtils.isZeroDecimal(cashTotal))
            createMoneyPayment(sale, cashTotal.doubleValue());

        BigDecimal cashChangeTo = readAmount(order, "cashChangeTo");
        // cashChangeTo, the amount the customer pays with, is stored as a plain string.
        if (!FormatUtils.isZeroDecimal(cashChangeTo))
            sale.setExchangeFor(cashChangeTo.toPlainString());

        applyTotal(sale, additionalFee);
    }

    @Override
    public Sale applyStatus(Sale sale, String status) {
        String id = null;

        // CANCELLED maps to status id 3 and DELIVERED to 2. Every other status, including unknown
        // ones, maps to 1.
        switch (status) {
            case "CANCELLED":
                id = "3";
                break;
            case "DELIVERED":
                id = "2";
                break;
            default:
                id = "1";
                break;
        }

        if (!FormatUtils.isEmptyText(id)) {
            sale.setSourceStatus(status);
            sale.setStatusId(id);
        }

        return sale;
    }

    @Override
    public Sale applyStatusWithData(Sale sale, String status, JSONObject data) throws Exception {
        JSONObject params = new JSONObject();
        String url = null;

        // Only these four statuses have endpoints. PLACED and any other value throw before a
        // request is made.
        switch (status) {
            case "DELIVERED":
                url = "orders/%s/statuses/delivered.json";
                break;
            case "CONFIRMED":
                url = "orders/%s/statuses/confirmation.json";
                break;
            case "CANCELLED":
                url = "orders/%s/statuses/cancellation.json";
                break;
            case "DISPATCHED":
                url = "orders/%s/statuses/dispatch.json";
                break;
            default:
                throw new IntegrationException("Status inválido para integração " + getDisplayName());
        }

        if (!FormatUtils.isEmptyText(url)) {
            // The URL id is the external code when matchesSale is true, and the logistic id
            // otherwise.
            String saleId = matchesSale(sale) ? sale.getExternalCode() : sale.getLogisticId();
            // The source company selects which merchant token authorizes the call. The body is an
            // empty object.
            request(String.format(url, saleId), "POST", sale.getSourceCompany(), params);
        }

        // The local status changes only if the POST did not throw.
        return applyStatus(sale, status);
    }

    @Override
    public String getExtraInfo() {
        return "CANCELLED";
    }

    @Override
    public boolean isIgnoredStatus(String status) {
        // Cancelled orders are ignored.
        return "CANCELLED".equals(status);
    }

    @Override
    public boolean isActiveStatus(String status) {
        // Only CONFIRMED counts as active.
        return "CONFIRMED".equals(status);
    }

    @Override
    public String getTrigger() {
        return "PLACED";
    }

    @Override
    public List<String> getExtraStatuses() {
        return Collections.singletonList("PLACED");
    }

    @Override
    public List<String> getStatusSequence() {
        // The expected lifecycle order of the service's statuses.
        return Arrays.asList("PLACED", "CONFIRMED", "DISPATCHED", "DELIVERED", "CANCELLED");
    }

    @Override
    public boolean isFinalized(String status) {
        // DELIVERED and CANCELLED end an order's lifecycle.
        return Arrays.asList("DELIVERED", "CANCELLED").contains(status);
    }

    @Override
    public Map<String, OrderStatus2> getStatusConfigs() {
        // The service's DELIVERED is mapped to CONCLUDED; the other names map directly.
        return ImmutableMap.<String, OrderStatus2>builder()
                .put("PLACED", OrderStatus2.PLACED)
                .put("CONFIRMED", OrderStatus2.CONFIRMED)
                .put("DISPATCHED", OrderStatus2.DISPATCHED)
                .put("DELIVERED", OrderStatus2.CONCLUDED)
                .put("CANCELLED", OrderStatus2.CANCELLED)
                .build();
    }

    @Override
    public void setIntegrationStatus(String status, IntegrationStatus obj) throws Exception {
        // Status changes for this integration are always rejected.
        throw new Exception("Não é possível alterar o status da integração " + getDisplayName());
    }

    private String withTrailingSlash(String baseUrl) {
        if (FormatUtils.isEmptyText(baseUrl)) {
            return null;
        }

        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        
        return baseUrl;
    }

    public String request(String url, String method, String merchantId, JSONObject data, Map<String, String> headers) throws Exception {
        // Filled in by sendRequest with the HTTP status. It stays 0 if no status was recorded.
        AtomicInteger statusCode = new AtomicInteger();
        String baseUrl = null;

        // Tenta até 3 vezes, renovando os tokens quando a autenticação falha
        int trydNum = 0;
        // Each failed attempt increments trydNum. After three failures the loop exits and the
        // authentication exception is thrown.
        do {
            if (needsRefresh()) onBeforeSync();

            JSONArray tokens = this.settings.optJSONArray("tokens");
            // With no token list, the integration status is synced and the attempt counts as
            // failed.
            if (FormatUtils.isNull(tokens)) {
                onStatusSync();
                trydNum++;
                continue;
            }

            // baseUrl is taken from every token in turn, so the last token's url is the one the
            // request uses. Each token that is not skipped overwrites Authorization, so the last
            // matching token wins. An empty merchantId matches all tokens.
            for (JSONObject i : (Iterable<JSONObject>) (Iterable) tokens) {
                baseUrl = withTrailingSlash(i.optString("url"));
                String token_merchantId = i.optString("merchant_id");

                long expires_in = i.optLong("expires_in");
                long currentTime = FormatUtils.nowMillis();

                // expires_in is compared with the current time in milliseconds. Reloaded keys
                // replace settings, but this loop keeps iterating the array it started with, so
                // they take effect on the next attempt.
                if (currentTime > expires_in) {
                    onBeforeSync();
                }

                if (!FormatUtils.isEmptyText(merchantId) && 
                    !FormatUtils.isEmptyText(token_merchantId) &&
                    !token_merchantId.equals(merchantId) &&
                    !merchantId.equals(baseUrl)) {

                    continue;
                }

                // The header is written into the caller's map.
                headers.put("Authorization", i.optString("access_token"));
            }

            String dataStr = FormatUtils.isNull(data) ? null : data.toString();
            Exception error = null;
            String target = url;

            if (!FormatUtils.isNull(data)) {
                // For GET, the data is appended to the URL as a query string. For PUT, the body
                // becomes a query string with its first "&" removed.
                if ("GET".equals(method)) {
                    target = url + ApiClient.toQueryString(data);
                } else if ("PUT".equals(method)) {
                    dataStr = ApiClient.toQueryString(null, data).replaceFirst("&", "");
                }
            }

            String response = null;

            try {
                response = sendRequest(String.format("%sapi/", baseUrl), target, method, dataStr, headers, 
                    i -> i, i -> true, false, statusCode);

            } catch (Exception e) {
                // The exception is held so the status code can be checked first. An auth failure
                // is retried instead of thrown.
                error = e;
            }

            int code = statusCode.get();
            
            // A missing status, 401 or 403 triggers a status sync and another attempt, even if an
            // exception was caught.
            if (code == 0 || code == 401 || code == 403) {
                onStatusSync();
                trydNum++;
                continue;
            }

            // Any other failure is rethrown at once without retrying.
            if (!FormatUtils.isNull(error)) {
                throw error;
            }

            return response;
        } while (trydNum < 3);

        throw new Exception("Erro ao autenticar a integração " + getDisplayName());
    }

    public String request(String url, String method, String merchantId, JSONObject data) throws Exception {
        // Passes a new mutable map, because the full overload writes the Authorization header into
        // it.
        return request(url, method, merchantId, data, new HashMap<>());
    }
}
