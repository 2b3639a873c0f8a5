/*
 * Polls a remote order API for orders, turns each fetched order into a Sale and sends status
 * changes back. One shared JSON key set, reloaded through onBeforeSync, feeds every call:
 * fetchEvents lists order summaries for each authorization entry, fetchOrder loads one order in
 * full, and createSale with its helpers maps that order onto the sale model. All HTTP goes through
 * requestWithAuth, which picks the token for the integration id in the parameters, reloads expired
 * or rejected keys and retries. Status handling relies on OrderStatus to translate between
 * platform codes and API status names.
 */
package core.integration;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.JsonUtils;

import core.beerpass.net.Address;
import core.invoice.model.Customer;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.enums.ChargeType;
import core.enums.EventType;
import core.enums.TransactionType;

import exceptions.ValidationException;

import functional.Filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeliveryDiretoIntegration extends DeliveryIntegration {

    /**
     * Origin reported by getOrigin, which calls toString on it, so setOrigin must have been called
     * before getOrigin is used.
     */
    private EventType credentials;
    /**
     * Latest key set from requestAuthKeys: an authorizations array of per-integration entries plus
     * top-level client_id and REQUEST_DATE. Null means it must be reloaded before next use, and
     * requestWithAuth sets it to null after a 0, 401 or 403 response.
     */
    private JSONObject authorizations;

    private static DeliveryDiretoIntegration instance;

    /**
     * Creates and starts the single instance on the first call only; later calls ignore their
     * arguments and return that same instance.
     */
    public static DeliveryDiretoIntegration getInstance(String clientId, String clientSecret) {
        if (null == instance) {
            synchronized (DeliveryDiretoIntegration.class) {
                if (null == instance) {
                    instance = new DeliveryDiretoIntegration(clientId, clientSecret);
                    instance.startIfEnabled();
                }
            }
        }
        return instance;
    }

    private DeliveryDiretoIntegration(String clientId, String clientSecret) {
        super(clientId, clientSecret);
    }

    @Override
    protected long getIntervalMillis() {
        // Returns 40 000 ms, that is 40 seconds.
        return 40000;
    }

    @Override
    void onBeforeSync() throws Exception {
        // Replaces the whole key set, so any entry read from the old set must be looked up again,
        // as requestWithAuth does through findAuth.
        authorizations = requestAuthKeys();
    }

    @Override
    String getOrigin() {
        return credentials.toString();
    }

    @Override
    public void setOrigin(EventType eventType) {
        credentials = eventType;
    }

    @Override
    public List<OrderData> fetchEvents() throws Exception {

        // Loads the keys on the first poll, or after a request has cleared them.
        if (FormatUtils.isNull(authorizations)) {
            onBeforeSync();
        }

        final JSONArray authArray = authorizations.optJSONArray("authorizations");

        // Without an authorizations array no integration can be polled, so the whole fetch fails.
        if (FormatUtils.isNull(authArray)) {
            throw new Exception("Erro ao recuperar as chaves da integração. [" + name + "]");
        }

        final List<OrderData> records = new ArrayList<>();

        // The raw cast lets the org.json array, whose elements are typed Object, be iterated as
        // JSONObject entries; each entry is one integration with its own id and token.
        for (final JSONObject auth : (Iterable<JSONObject>) (Iterable) authArray) {

            // Pages through one integration's orders. If the first page comes back empty,
            // totalItems stays 0 and the loop ends after that request.
            int totalItems = 0;
            int offset = 0;

            do {

                final String id = auth.optString("integration_id");

                final JSONObject params = new JSONObject();

                params.put("integration_id", id);
                params.put("includeCanceledOrders", true);
                params.put("offset", offset);

                // The window is built around the key set's REQUEST_DATE, not the current clock: a
                // request date on day D asks for orders modified from day D-1 to day D+1.
                final long startDate = authorizations.optLong("REQUEST_DATE");

                final Calendar initialDate = Calendar.getInstance();
                initialDate.setTimeInMillis(startDate);
                initialDate.add(Calendar.DATE, -1);

                params.put("lastModifiedStart", FormatUtils.formatDateOnly(initialDate.getTime()));

                final Calendar endDate = Calendar.getInstance();
                endDate.setTimeInMillis(startDate);
                endDate.add(Calendar.DATE, 1);

                params.put("lastModifiedEnd", FormatUtils.formatDateOnly(endDate.getTime()));

                // The filter accepts only non-empty responses.
                final String result = requestWithAuth("orders", "GET", params, r -> !FormatUtils.isEmptyText(r));

                if (!FormatUtils.isEmptyText(result)) {

                    final JSONObject data = new JSONObject(result).getJSONObject("data");

                    data.optJSONArray("orders").forEach(e -> {

                        final JSONObject item = (JSONObject) e;

                        final OrderData record = new OrderData();

                        record.setId(item.get("id").toString());
                        record.setLabel(item.get("id").toString());

                        // A canceled flag wins over the reported status; otherwise the API status
                        // name is mapped back, so IN_TRANSIT resolves to READY and then to
                        // platform code TRA.
                        if (item.optBoolean("isCanceled")) {
                            record.setType(OrderStatus.CANCELLED.getPlatformStatus());
                        } else {
                            record.setType(OrderStatus.fromApiStatus(item.get("status").toString()).getPlatformStatus());
                        }

                        // Keeps the creation time in extra and the integration id in note;
                        // createSale later copies the note into the sale's source company, and
                        // applyStatusWithData sends that value back with status updates.
                        record.setExtra(item.get("created").toString());
                        record.setNote(id);
                        record.setReference(name);

                        records.add(record);
                    });

                    final JSONObject pagination = data.optJSONObject("pagination");
                    final int currentOffset = pagination.optInt("currentOffset");
                    final int limit = pagination.optInt("limit");
                    totalItems = pagination.optInt("totalItems");

                    // The next page starts after this one: currentOffset 0, limit 50 and
                    // totalItems 120 request offsets 50 and 100, and 150 then ends the loop.
                    offset = currentOffset + limit;
                }

            } while (offset < totalItems);
        }

        return records;
    }

    @Override
    JsonObject fetchOrder(OrderData record) {
        try {

            final JSONObject params = new JSONObject();

            params.put("ordersId", record.getLabel());
            params.put("showItems", true);
            params.put("showExtras", true);
            params.put("includeCanceledOrders", true);
            params.put("integration_id", record.getNote());

            final JsonObject json = FormatUtils.parseJsonObject(request("orders", "GET", params));

            if (FormatUtils.isNull(json)) {
                return null;
            }

            final JsonObject data = JsonUtils.getJsonObject(json, "data");

            if (FormatUtils.isNull(data)) {
                return null;
            }

            final JsonArray items = JsonUtils.getJsonArray(data, "orders");

            if (FormatUtils.isNull(items) || items.size() != 1) {
                return null;
            }

            return items.get(0).getAsJsonObject();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public Sale createSale(JsonObject json, String companyKey, OrderData order) throws Exception {
        // Fills the sale handed over by createSaleFrom, throwing IntegrationException with the
        // missing field in brackets when id, type, customer, created, items, total or payment
        // method is absent.
        return createSaleFrom(companyKey, sale -> {

            if (!json.has("id") || json.get("id").isJsonNull()) {
                throw new IntegrationException("Pedido sem informação. [ID]");
            }

            sale.setExternalCode(json.get("id").getAsString());
            sale.setSourceCompany(order.getNote());

            final String type = JsonUtils.getString(json, "type");

            if (FormatUtils.isEmptyText(type)) {
                throw new IntegrationException("Pedido sem informação. [TYPE]");
            }

            // Only the exact type DELIVERY counts as delivery; any other non-empty value becomes
            // withdrawal. This must come before the isDelivery check below, which decides whether
            // an address is required.
            sale.setDeliveryType((TransactionType.DELIVERY.name().equals(type) ? TransactionType.DELIVERY : TransactionType.WITHDRAWAL).name());

            if (sale.isDelivery()) {
                sale.setAddress(buildAddress(json));
            }

            final JsonObject customer = JsonUtils.getJsonObject(json, "customer");

            if (FormatUtils.isNull(customer)) {
                throw new IntegrationException("Pedido sem informação. [CUSTOMER]");
            }

            sale.setCustomer(parseCustomer(customer));

            if (!json.has("created") || json.get("created").isJsonNull()) {
                throw new IntegrationException("Pedido sem informação. [CREATED]");
            }

            sale.setSaleStart(FormatUtils.isoOffsetToDateTime(json.get("created").getAsString()));
            sale.setSaleEnd(sale.getSaleStart());
            // Orders start as take-away and switch to table service only when a table object is
            // present; the table name then seeds the observation.
            sale.setTakeAway(true);

            final JsonObject table = JsonUtils.getJsonObject(json, "table");

            if (!FormatUtils.isNull(table)) {
                sale.setSourceCode(JsonUtils.getString(table, "number"));
                sale.setObservation(JsonUtils.getString(table, "name"));
                sale.setTakeAway(false);
            }

            final JsonObject scheduledOrder = JsonUtils.getJsonObject(json, "scheduledOrder");

            if (!FormatUtils.isNull(scheduledOrder)) {
                sale.setDeliveryDate(FormatUtils.isoOffsetToDateTime(JsonUtils.getString(scheduledOrder, "scheduledDate")));
            }

            // Collects regular items, composite items and, when present, a loyalty reward and a
            // CUSTOM voucher into one list, so addItems handles all of them the same way.
            final JsonArray temp = new JsonArray();

            JsonArray items = JsonUtils.getJsonArray(json, "items");

            if (!FormatUtils.isNull(items)) {
                temp.addAll(items);
            }

            items = JsonUtils.getJsonArray(json, "compositeItems");

            if (!FormatUtils.isNull(items)) {
                temp.addAll(items);
            }

            final JsonObject benefit = JsonUtils.getJsonObject(json, "loyaltyprogramReward");

            if (!FormatUtils.isNull(benefit)) {
                // The reward object is reshaped in place into an item line: its benefitValue
                // becomes the name, the quantity is 1 and the total value is 0.
                benefit.addProperty("name", JsonUtils.getString(benefit, "benefitValue"));
                benefit.addProperty("amount", BigDecimal.ONE.toPlainString());

                final JsonObject aux = new JsonObject();
                aux.addProperty("value", BigDecimal.ZERO.toPlainString());

                benefit.add("total", aux);

                temp.add(benefit);
            }

            final JsonObject voucher = JsonUtils.getJsonObject(json, "voucher");

            if (!FormatUtils.isNull(voucher)) {

                final String vType = JsonUtils.getString(voucher, "type");

                // Only vouchers of type CUSTOM become lines, named by their description, with the
                // same quantity 1 and zero total as the reward.
                if ("CUSTOM".equals(vType)) {
                    voucher.addProperty("name", JsonUtils.getString(voucher, "description"));
                    voucher.addProperty("amount", BigDecimal.ONE.toPlainString());

                    final JsonObject aux = new JsonObject();
                    aux.addProperty("value", BigDecimal.ZERO.toPlainString());

                    voucher.add("total", aux);

                    temp.add(voucher);
                }
            }

            // A sale needs at least one line from any of the four sources.
            if (temp.size() == 0) {
                throw new IntegrationException("Pedido sem informação. [ITEMS]");
            }

            addItems(temp, sale);

            // Order notes are appended after any table name with a single space, so table name
            // Terrace plus the note "no onions" gives "Terrace no onions".
            final String observation = JsonUtils.getString(json, "notes");

            if (!FormatUtils.isEmptyText(observation)) {
                if (FormatUtils.isEmptyText(sale.getObservation())) {
                    sale.setObservation(observation);
                } else {
                    sale.setObservation(sale.getObservation() + " " + observation);
                }

            }

            // Totals and payments are filled after the items; applyAddress then receives the
            // orderNumber field name.
            fillTotals(json, sale);

            applyAddress(sale, json, "orderNumber");
        });
    }

    /**
     * Maps the order's address object to a shipping Address. Zip code and number keep digits only,
     * complement and reference point are folded into the note through appendNote, and the address
     * is rejected when isComplete reports false.
     */
    private Address buildAddress(JsonObject json) throws Exception {

        final JsonObject address = JsonUtils.getJsonObject(json, "address");

        if (FormatUtils.isNull(address)) {
            throw new IntegrationException("Pedido sem informação. [ADDRESS]");
        }

        final Address temp = new Address();
        temp.setType(ChargeType.SHIPPING.name());
        temp.setZipCode(FormatUtils.digitsOnly(JsonUtils.getString(address, "zipcode")));
        temp.setStreet(JsonUtils.getString(address, "street"));
        temp.setNumber(FormatUtils.digitsOnly(JsonUtils.getString(address, "number")));
        temp.setDistrict(JsonUtils.getString(address, "neighborhood"));
        temp.setCity(JsonUtils.getString(address, "city"));
        temp.setState(JsonUtils.getString(address, "state"));
        temp.setLatitude(JsonUtils.getString(address, "lat"));
        temp.setLongitude(JsonUtils.getString(address, "lng"));

        appendNote(temp, JsonUtils.getString(address, "complement"), JsonUtils.getString(address, "reference_point"));

        if (!temp.isComplete()) {
            throw new IntegrationException("Pedido sem compatibilidade de endereço.");
        }

        return temp;
    }

    /**
     * Joins first and last name with one space, or uses lastName alone when firstName is empty.
     */
    private Customer parseCustomer(JsonObject json) {

        String text = JsonUtils.getString(json, "firstName");

        final String aux = JsonUtils.getString(json, "lastName");

        if (FormatUtils.isEmptyText(text)) {
            text = aux;
        } else if (!FormatUtils.isEmptyText(aux)) {
            text = text + " " + aux;
        }

        final Customer temp = buildCustomer(text, JsonUtils.getString(json, "id"), JsonUtils.getString(json, "document"), JsonUtils.getString(json, "telephone"));
        temp.setBirthDate(JsonUtils.getString(json, "birthDate"));

        return temp;
    }

    @Override
    protected BigDecimal readAmount(JsonObject json, String name) {

        final JsonObject fee = JsonUtils.getJsonObject(json, name);

        if (FormatUtils.isNull(fee)) {
            return null;
        } else {

            final BigDecimal temp = FormatUtils.parseDecimalOrZero(JsonUtils.getString(fee, "value"));

            return FormatUtils.isNull(temp) ? null : temp.movePointLeft(2);
        }
    }

    /**
     * Resets products and combos before the shared addItems fills them, reading name, customCode,
     * amount and total from each line.
     */
    private void addItems(JsonArray array, Sale sale) throws Exception {
        sale.setProducts(new ArrayList<>());
        sale.setCombos(new ArrayList<>());
        addItems(sale, array, "name", "customCode", "amount", "total", null);
    }

    @Override
    void fillItem(Product item, JsonObject json, boolean aBoolean) throws Exception {

        addSerialNumbers(item, JsonUtils.getString(json, "comments"));

        final JsonArray temp = new JsonArray();

        JsonArray array = JsonUtils.getJsonArray(json, "properties");

        if (!FormatUtils.isNull(array)) {
            array.forEach(e -> {

                final JsonArray aux = JsonUtils.getJsonArray(e.getAsJsonObject(), "options");

                if (!FormatUtils.isNull(aux)) {
                    temp.addAll(aux);
                }
            });
        }

        array = JsonUtils.getJsonArray(json, "items");

        if (!FormatUtils.isNull(array)) {
            temp.addAll(array);
        }

        addAttributesAndAdditionals(item, temp, "name", "customCode", "price", "amount", aBoolean);
    }

    /**
     * Every amount goes through readAmount, so each one is already divided by 100. The delivery
     * fee may be null and is handed to applyTotal as it is.
     */
    private void fillTotals(JsonObject json, Sale sale) throws Exception {

        final JsonObject total = JsonUtils.getJsonObject(json, "total");

        if (FormatUtils.isNull(total)) {
            throw new IntegrationException("Pedido sem informação. [TOTAL]");
        }

        final BigDecimal deliveryFee = readAmount(total, "deliveryFee");
        final BigDecimal serviceFee = readAmount(total, "serviceFee");

        applyTotal(sale, deliveryFee);

        // The service fee is stored as tax only when it is non-zero, rounded to cents.
        if (!FormatUtils.isZeroDecimal(serviceFee)) {
            sale.setTaxValue(FormatUtils.roundToCents(serviceFee).doubleValue());
        }

        final BigDecimal discount = readAmount(total, "discount");

        if (!FormatUtils.isNull(discount)) {
            sale.setDiscount(discount.doubleValue());
        }

        final BigDecimal requiredChange = readAmount(total, "requiredChange");

        if (!FormatUtils.isNull(requiredChange)) {
            // The change requested is kept as plain text, so value 5000 becomes 50.00.
            sale.setExchangeFor(requiredChange.toPlainString());
        }

        final BigDecimal totalValue = readAmount(total, "total");

        if (FormatUtils.isNull(totalValue)) {
            throw new IntegrationException("Pedido sem informação. [TOTAL -> TOTAL]");
        }

        sale.setTotalValue(totalValue.doubleValue());

        final JsonObject paymentMethod = JsonUtils.getJsonObject(json, "paymentMethod");

        if (FormatUtils.isNull(paymentMethod)) {
            throw new IntegrationException("Pedido sem informação. [PAYMENTMETHOD]");
        }

        final String name = JsonUtils.getString(paymentMethod, "name");

        final String paymentsId = JsonUtils.getString(paymentMethod, "paymentsId");

        // Online payment applies when a card id is given without a payments id, or when the order
        // sets isOnlinePayment. Payments id 8 takes the money path, and anything else becomes a
        // credit payment named after the method. The chosen payment receives the full total.
        if ((FormatUtils.isEmptyText(paymentsId) && !FormatUtils.isEmptyText(JsonUtils.getString(paymentMethod, "creditcardsId"))) || JsonUtils.getBoolean(json, "isOnlinePayment")) {
            createNamedOnlinePayment(sale, "Pagamento Online", totalValue.doubleValue());
        } else if ("8".equals(paymentsId)) {
            createMoneyPayment(sale, totalValue.doubleValue());
        } else {
            createCreditPayment(sale, name, totalValue.doubleValue());
        }
    }

    @Override
    public Sale applyStatus(Sale sale, String status) {

        String id;

        if (isIgnoredStatus(status)) {
            id = "3";
        } else {
            if (OrderStatus.DELIVERED.getPlatformStatus().equals(status) || OrderStatus.WITHDRAWN.getPlatformStatus().equals(status)) {
                id = "2";
            } else {
                id = "1";
            }
        }

        sale.setSourceStatus(status);
        sale.setStatusId(id);

        return sale;
    }

    @Override
    public Sale applyStatusWithData(Sale sale, String status, final JSONObject aux) throws Exception {

        final JSONObject json = new JSONObject();

        final OrderStatus t = OrderStatus.fromPlatformStatus(status);

        if (FormatUtils.isNull(t)) {
            throw new ValidationException("Status inválido para integração " + getDisplayName());
        }

        if (!t.isAlertable()) {
            return applyStatus(sale, status);
        }

        json.put("status", t.getApiStatus());
        // integration_id only selects which token requestWithAuth uses. It is removed before the
        // body is built, so the body holds only status and an optional statusReason taken from
        // justification.
        json.put("integration_id", sale.getSourceCompany());

        if (aux != null) {
            json.put("statusReason", aux.optString("justification"));
        }

        request(String.format("orders/%s/status", sale.getExternalCode()), "PUT", json);
        return applyStatus(sale, status);
    }

    @Override
    public boolean isIgnoredStatus(String status) {
        // The REJ and ERR codes count as ignored, and applyStatus maps both to id 3.
        return OrderStatus.REJECT.getPlatformStatus().equals(status) || OrderStatus.CANCELLED.getPlatformStatus().equals(status);
    }

    @Override
    public String getExtraInfo() {
        return OrderStatus.REJECT.getPlatformStatus();
    }

    @Override
    public boolean isActiveStatus(String status) {
        return OrderStatus.CONFIRMED.getPlatformStatus().equals(status);
    }

    @Override
    public String getTrigger() {
        return OrderStatus.WAITING.getPlatformStatus();
    }

    @Override
    public List<String> getExtraStatuses() {
        // SCHEDULED shares code WAI with WAITING, so this list holds the same code that getTrigger
        // returns.
        return Collections.singletonList(OrderStatus.SCHEDULED.getPlatformStatus());
    }

    @Override
    public List<String> getStatusSequence() {

        final List<String> temp = new ArrayList<>();

        for (final OrderStatus aux : OrderStatus.values()) {
            temp.add(aux.getPlatformStatus());
        }

        return temp;
    }

    @Override
    public boolean isFinalized(String status) {

        // Both finished statuses share code PRO, so the list holds PRO twice and the check amounts
        // to equality with PRO.
        final List<String> list = Arrays.asList(OrderStatus.DELIVERED.getPlatformStatus(),
                OrderStatus.WITHDRAWN.getPlatformStatus());

        return list.contains(status);
    }

    @Override
    public Map<String, OrderStatus2> getStatusConfigs() {
        return ImmutableMap.<String, OrderStatus2>builder()
                .put(OrderStatus.SCHEDULED.getPlatformStatus(), OrderStatus2.SCHEDULED)
                .put(OrderStatus.WAITING.getPlatformStatus(), OrderStatus2.PLACED)
                .put(OrderStatus.CONFIRMED.getPlatformStatus(), OrderStatus2.CONFIRMED)
                .put(OrderStatus.READY_DELIVER.getPlatformStatus(), OrderStatus2.READY)
                .put(OrderStatus.DISPATCHED.getPlatformStatus(), OrderStatus2.DISPATCHED_OR_READY_FOR_PICKUP)
                .put(OrderStatus.DELIVERED.getPlatformStatus(), OrderStatus2.CONCLUDED)
                .put(OrderStatus.REJECT.getPlatformStatus(), OrderStatus2.REJECTED)
                .put(OrderStatus.CANCELLED.getPlatformStatus(), OrderStatus2.CANCELLED).build();
    }

    @Override
    public void setIntegrationStatus(String sourceCompany, IntegrationStatus enableStatus) throws Exception {
        // Always throws; this integration offers no way to change its status.
        throw new Exception("Não é possível alterar o status da integração " + getDisplayName());
    }

    /**
     * Makes up to three attempts. Each attempt reloads the key set if needed and picks the entry
     * whose integration id matches params; with no id, every entry is visited and the last one
     * sets the headers. An expired token triggers a refresh before sending. A response code of 0,
     * 401 or 403 clears the keys and retries; other failures are rethrown, and a success returns
     * the body.
     */
    public String requestWithAuth(String endpoint, String method, final JSONObject params, final Filter<String, Boolean> filter) throws Exception {

        final AtomicInteger responseCode = new AtomicInteger();

        String result;

        int tries = 0;

        String companyId = null;

        if (!FormatUtils.isNull(params)) {
            // Read before the loop because the id is removed from params on the first pass, and
            // later attempts still need it.
            companyId = params.optString("integration_id");
        }

        do {

            if (FormatUtils.isNull(authorizations)) {
                onBeforeSync();
            }

            final JSONArray authArray = authorizations.optJSONArray("authorizations");

            // A key set without the array counts as a failed attempt and forces a reload on the
            // next pass.
            if (FormatUtils.isNull(authArray)) {
                authorizations = null;
                tries++;
                continue;
            }

            Exception exception1 = null;

            final Map<String, String> header = new HashMap<>();

            for (final JSONObject auth : (Iterable<JSONObject>) (Iterable) authArray) {

                final String id = auth.optString("integration_id");

                if (!FormatUtils.isEmptyText(companyId) && !companyId.equals(id)) {
                    continue;
                }

                final Date expireDate = FormatUtils.parseDateTimeNoMillis(auth.optString("expires_in"));

                JSONObject current = auth;

                // An expired entry triggers a full reload; findAuth then picks the fresh entry
                // with the same id, or keeps the old entry if the new set lacks it.
                if (new Date().after(expireDate)) {
                    onBeforeSync();
                    current = findAuth(id, auth);
                }

                header.put("X-DeliveryDireto-ID", id);
                header.put("X-DeliveryDireto-Client-Id", authorizations.optString("client_id"));
                header.put("Authorization", String.format("Bearer %s", current.optString("access_token")));

                // Keeps the id out of the query string and the body; it travels only in the
                // headers.
                params.remove("integration_id");
            }

            String path = endpoint;

            // GET calls also receive params as a query string; the same params are passed as the
            // body for every method.
            if (!FormatUtils.isNull(params) && "GET".equals(method)) {
                path = endpoint + ApiClient.toQueryString(params);
            }

            result = null;

            final String jsonBody = FormatUtils.isNull(params) ? null : params.toString();

            try {
                // A request failure is held back until the response code shows whether it came
                // from authorization.
                result = sendRequest("https://deliverydireto.com.br/admin-api/v1/", path, method, jsonBody, header, r -> r, filter, false, responseCode);
            } catch (Exception e) {
                exception1 = e;
            }

            final int resultInt = responseCode.get();

            // Sem resposta ou acesso negado: descarta as autorizações e tenta de novo
            if (resultInt == 0 || resultInt == 401 || resultInt == 403) {
                authorizations = null;
            } else if (!FormatUtils.isNull(exception1)) {
                throw exception1;
            } else {
                return result;
            }

            tries++;

        } while (tries < 3);

        throw new Exception("Erro ao autenticar a integração " + getDisplayName());
    }

    public String request(String endpoint, String method, JSONObject params) throws Exception {
        // Variant whose filter accepts every response.
        return requestWithAuth(endpoint, method, params, s -> true);
    }

    private JSONObject findAuth(String id, JSONObject fallback) {
        final JSONArray array = FormatUtils.isNull(authorizations) ? null : authorizations.optJSONArray("authorizations");
        if (!FormatUtils.isNull(array)) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.optJSONObject(i);
                if (!FormatUtils.isNull(item) && id.equals(item.optString("integration_id"))) {
                    return item;
                }
            }
        }
        return fallback;
    }
}
