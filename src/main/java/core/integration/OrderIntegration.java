/*
 * Polls an ordering API for pending orders and turns each one into a Sale for the host delivery
 * framework. fetchEvents wraps each pending order's full JSON into an OrderData. fetchOrder later
 * parses that JSON back without another call, and createSale maps it into customer, address,
 * items, totals and payment. Status changes are pushed by replaying the API's one-step "next" call
 * as many times as the status sequence requires, or by a single cancel call. All HTTP goes through
 * requestFiltered, which refreshes authData when it is missing and retries up to three times.
 */
package core.integration;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import core.beerpass.net.Address;
import core.invoice.model.Customer;
import core.invoice.model.Sale;
import core.invoice.model.Product;
import core.data.mongo.SaleDao;
import core.enums.ChargeType;
import core.enums.EventType;
import core.enums.TransactionType;
import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.JsonUtils;
import functional.Filter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderIntegration extends DeliveryIntegration {
    /**
     * Singleton slot filled by getInstance. Later calls return the first instance whatever
     * arguments they pass.
     */
    private static OrderIntegration instance;
    /**
     * Credentials from requestAuthKeys. It is null until the first sync and is reset to null after
     * a 401 or 403 so the next request reauthenticates.
     */
    private JSONObject authData;
    /**
     * Set through setOrigin. getOrigin requires it to be set first.
     */
    private EventType session;

    private OrderIntegration(String integrationId, String codMonitor) {
        super(integrationId, codMonitor);
    }

    public static OrderIntegration getInstance(String integrationId, String codMonitor) {
        if (instance == null) {
            synchronized (OrderIntegration.class) {
                if (instance == null) {
                    instance = new OrderIntegration(integrationId, codMonitor);
                    instance.startIfEnabled();
                }
            }
        }
        return instance;
    }

    @Override
    protected long getIntervalMillis() {
        // Poll interval of 36,000 ms, that is 36 seconds.
        return 36_000L;
    }

    @Override
    void onBeforeSync() throws Exception {
        authData = requestAuthKeys();
    }

    @Override
    String getOrigin() {
        return session.toString();
    }

    @Override
    public void setOrigin(EventType session1) {
        this.session = session1;
    }

    @Override
    public List<OrderData> fetchEvents() throws Exception {
        if (FormatUtils.isNull(authData)) {
            onBeforeSync();
        }

        // The validator accepts only non-empty bodies. A null result means no usable response and
        // yields null instead of an empty list.
        String historyJson = requestFiltered("/order/pending", "GET", "", x -> !FormatUtils.isEmptyText(x));
        if (historyJson == null) return null;
        JSONArray entries = new JSONArray(historyJson);

        ArrayList<OrderData> events = new ArrayList<>();
        entries.forEach(e -> {
            JSONObject entry = (JSONObject) e;
            OrderData event = new OrderData();
            event.setId(entry.get("_id").toString());
            event.setLabel(entry.get("_id").toString());
            // Only two event types come out of polling: CANCELLED when the order's canceled flag
            // is true, otherwise CREATED.
            event.setType(JsonUtils.getJSONBooleanValue(entry, "canceled") ? "CANCELLED" : "CREATED");
            event.setExtra(entry.get("date").toString());
            // The whole order JSON is kept in the note so fetchOrder can rebuild the order without
            // a second request.
            event.setNote(entry.toString());
            event.setReference(name);
            events.add(event);
        });
        return events;
    }

    @Override
    JsonObject fetchOrder(OrderData event) {
        try {
            // On a malformed note the trace is printed and null is returned rather than an
            // exception.
            return FormatUtils.parseJsonObject(event.getNote());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Sale createSale(JsonObject orderJson, String emissionPoint, OrderData event) throws Exception {
        return createSaleFrom(emissionPoint, sale -> {
            // The _id, date and products fields are mandatory and each missing one raises an
            // IntegrationException naming the field. The address is only required for delivery
            // orders.
            if (!orderJson.has("_id") || orderJson.get("_id").isJsonNull()) throw new IntegrationException("Pedido sem informação. [_ID]");
            sale.setExternalCode(orderJson.get("_id").getAsString());
            // A true delivery flag gives DELIVERY; false or absent gives WITHDRAWAL.
            sale.setDeliveryType(JsonUtils.getBoolean(orderJson, "delivery") ? TransactionType.DELIVERY.name() : TransactionType.WITHDRAWAL.name());
            if (sale.isDelivery()) sale.setAddress(parseAddress(orderJson));
            sale.setCustomer(parseCustomer(orderJson));

            if (!orderJson.has("date") || orderJson.get("date").isJsonNull()) throw new IntegrationException("Pedido sem informação. [DATE]");
            sale.setSaleStart(FormatUtils.isoUtcToDateTime(orderJson.get("date").getAsString()));
            // The order carries one timestamp, so start and end of the sale are the same instant.
            sale.setSaleEnd(sale.getSaleStart());

            if (JsonUtils.getBoolean(orderJson, "scheduled")) sale.setDeliveryDate(FormatUtils.isoUtcToDateTime(JsonUtils.getString(orderJson, "scheduledDate")));

            JsonArray products = JsonUtils.getJsonArray(orderJson, "products");
            if (FormatUtils.isNull(products)) throw new IntegrationException("Pedido sem informação. [PRODUCTS]");

            parseProducts(products, sale);
            sale.setObservation(JsonUtils.getString(orderJson, "notes"));
            // Payment runs after the products are added, with the order total taken straight from
            // the JSON.
            parsePayment(orderJson, sale);
            applyAddress(sale, orderJson, "sequential");
        });
    }

    private Address parseAddress(JsonObject orderJson) throws Exception {
        JsonObject addressJson = JsonUtils.getJsonObject(orderJson, "address");
        if (FormatUtils.isNull(addressJson)) throw new IntegrationException("Pedido sem informação. [ADDRESS]");

        Address address = new Address();
        address.setType(ChargeType.SHIPPING.name());
        // The zip code and number are reduced to digits. The coordinates are optional, and the
        // complement is appended as a note. An incomplete result is rejected.
        address.setZipCode(FormatUtils.digitsOnly(JsonUtils.getString(addressJson, "zip")));
        address.setStreet(JsonUtils.getString(addressJson, "address"));
        address.setNumber(FormatUtils.digitsOnly(JsonUtils.getString(addressJson, "number")));
        address.setDistrict(JsonUtils.getString(addressJson, "district"));
        address.setCity(JsonUtils.getString(addressJson, "city"));
        address.setState(JsonUtils.getString(addressJson, "state"));

        JsonObject latlng = JsonUtils.getJsonObject(addressJson, "latlng");
        if (!FormatUtils.isNull(latlng)) {
            address.setLatitude(JsonUtils.getString(latlng, "lat"));
            address.setLongitude(JsonUtils.getString(latlng, "lng"));
        }
        appendNote(address, JsonUtils.getString(addressJson, "complement"));

        if (!address.isComplete()) throw new IntegrationException("Pedido sem compatibilidade de endereço.");
        return address;
    }

    private Customer parseCustomer(JsonObject orderJson) throws IntegrationException {
        JsonObject userJson = JsonUtils.getJsonObject(orderJson, "user");
        if (FormatUtils.isNull(userJson)) throw new IntegrationException("Pedido sem informação. [USER]");

        String document = JsonUtils.getString(orderJson, "document");
        // An order-level document wins. The user's own document is used only when the order-level
        // one is empty.
        if (FormatUtils.isEmptyText(document)) document = JsonUtils.getString(userJson, "document");
        return buildCustomer(JsonUtils.getString(userJson, "name"), JsonUtils.getString(userJson, "_id"), document, JsonUtils.getString(userJson, "phone"));
    }

    private void parseProducts(JsonArray products, Sale sale) throws Exception {
        // Fresh lists replace any previous products or combos before addItems fills them from the
        // given JSON keys.
        sale.setProducts(new ArrayList<>());
        sale.setCombos(new ArrayList<>());
        addItems(sale, products, "name", "externalVendorCode", "quantity", null, "total");
    }

    @Override
    void fillItem(Product item, JsonObject orderJson, boolean isCombo) throws Exception {
        // An item's notes feed its serial numbers and its modifiers become attributes or
        // additionals.
        addSerialNumbers(item, JsonUtils.getString(orderJson, "notes"));
        addAttributesAndAdditionals(item, JsonUtils.getJsonArray(orderJson, "modifiers"), "name", "externalVendorCode", null, "quantity", isCombo);
    }

    private void parsePayment(JsonObject orderJson, Sale sale) throws Exception {
        JsonObject paymentJson = JsonUtils.getJsonObject(orderJson, "payment");
        if (FormatUtils.isNull(paymentJson)) throw new IntegrationException("Pedido sem informação. [PAYMENT]");

        // A missing or unparsable deliveryTax counts as zero.
        applyTotal(sale, FormatUtils.parseDecimalOrZero(JsonUtils.getString(orderJson, "deliveryTax")));

        Double discount = JsonUtils.getDoubleOrNull(orderJson, "discount");
        if (!FormatUtils.isNull((Object) discount)) sale.setDiscount(discount);

        Double total = JsonUtils.getDoubleOrNull(orderJson, "total");
        if (FormatUtils.isNull((Object) total)) throw new IntegrationException("Pedido sem informação. [TOTAL]");
        sale.setTotalValue(total);

        String exchange = JsonUtils.getString(orderJson, "change");
        if (!FormatUtils.isEmptyText(exchange)) sale.setExchange(exchange);

        String paymentName = JsonUtils.getString(paymentJson, "name");
        if (FormatUtils.isEmptyText(paymentName)) throw new IntegrationException("Pedido sem informação. [PAYMENT -> NAME]");

        // The online or pix flag takes priority. Otherwise the name "Dinheiro", in any letter
        // case, selects a money payment and every other name a credit payment. Each option books
        // the full order total.
        if (JsonUtils.getBoolean(paymentJson, "online") || JsonUtils.getBoolean(paymentJson, "pix")) {
            createNamedOnlinePayment(sale, paymentName, total);
        } else if (paymentName.equalsIgnoreCase("Dinheiro")) {
            createMoneyPayment(sale, total);
        } else {
            createCreditPayment(sale, paymentName, total);
        }
    }

    @Override
    public Sale applyStatus(Sale sale, String status) {
        // Status ids: "3" for CANCELLED, "2" for CONCLUDED, and "1" for anything else, so READY
        // maps to "1".
        String statusId = "1";
        if (isIgnoredStatus(status)) statusId = "3";
        else if (isFinalized(status)) statusId = "2";

        sale.setSourceStatus(status);
        sale.setStatusId(statusId);
        return sale;
    }

    @Override
    public Sale applyStatusWithData(Sale sale, String status, JSONObject data) throws Exception {
        JSONObject params = new JSONObject();
        int statusCountToRun = 1;
        String httpMethod = "order/%s/next";

        if (!isIgnoredStatus(status)) {
            String oldStatus = sale.getSourceStatus();
            // The stored sale's status, when one exists, is preferred over the in-memory one as
            // the starting point.
            Sale oldSale = new SaleDao().findById(sale.getKey());
            if (!FormatUtils.isNull(oldSale)) oldStatus = oldSale.getSourceStatus();

            int startIndex = 0, endIndex = 0;
            // Positions in the status sequence give the number of single-step calls. From CREATED
            // at index 0 to READY at index 2, the count is 2. An unknown old status counts as
            // index 0.
            for (int i = 0; i < getStatusSequence().size(); i++) {
                if (getStatusSequence().get(i).equals(oldStatus)) {
                    startIndex = i;
                } else if (getStatusSequence().get(i).equals(status)) {
                    endIndex = i;
                }
            }
            // When the old and target statuses match, or the target lies before the old one, the
            // count is zero or negative and the check below throws.
            statusCountToRun = endIndex - startIndex;
        } else {
            params.put("cancel", true);
            // For a cancel the count stays 1 and the query string is built here. A justification
            // added afterwards goes only into the request body.
            httpMethod += ApiClient.toQueryString(params);
        }

        if (data != null) {
            params.put("justification", data.optString("justification"));
        }

        if (statusCountToRun < 1) throw new IntegrationException("Erro ao atualizar status do pedido.");

        for (int i = 0; i < statusCountToRun; i++) {
            // Each POST advances the order one step in the API, so the loop order matters only in
            // that it runs the counted number of times.
            request(String.format(httpMethod, sale.getExternalCode()), "POST", params.toString());
        }

        // The local status ids are updated only after every remote call has succeeded.
        return applyStatus(sale, status);
    }

    @Override
    public boolean isIgnoredStatus(String status) {
        return "CANCELLED".equals(status);
    }

    @Override
    public boolean isActiveStatus(String status) {
        return "CONFIRMED".equals(status);
    }

    @Override
    public String getExtraInfo() {
        return "CANCELLED";
    }

    @Override
    public String getTrigger() {
        return "CREATED";
    }

    @Override
    public List<String> getStatusSequence() {
        // The order of this list drives the step counting in applyStatusWithData.
        return Arrays.asList("CREATED", "CONFIRMED", "READY", "CONCLUDED", "CANCELLED");
    }

    @Override
    public boolean isFinalized(String status) {
        return "CONCLUDED".equals(status);
    }

    @Override
    public Map<String, OrderStatus2> getStatusConfigs() {
        return ImmutableMap.<String, OrderStatus2>builder()
                .put("CREATED", OrderStatus2.PLACED)
                .put("CONFIRMED", OrderStatus2.CONFIRMED)
                .put("READY", OrderStatus2.READY)
                .put("CONCLUDED", OrderStatus2.CONCLUDED)
                .put("CANCELLED", OrderStatus2.CANCELLED)
                .build();
    }

    @Override
    public void setIntegrationStatus(String status, IntegrationStatus listener) throws Exception {
        // Changing the integration status is not supported here and always fails.
        throw new Exception("Não é possível alterar o status da integração " + key);
    }

    public String requestFiltered(final String urlEndpoint, String method, String body, Filter<String, Boolean> validator) throws Exception {
        AtomicInteger statusCode = new AtomicInteger();
        int tries = 0;
        do {
            String data = null;
            // The Authorization and X-NETWORK-ID headers come from authData, which is fetched
            // again if it was cleared.
            if (FormatUtils.isNull(authData)) onBeforeSync();
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", String.format("Bearer %s", authData.optString("access_token")));
            headers.put("X-NETWORK-ID", authData.optString("network"));

            Exception cause = null;
            try {
                data = sendRequest(
                        "https://api.accon.app/v1/",
                        urlEndpoint,
                        method,
                        body,
                        headers,
                        x -> x, validator, false, statusCode
                );
            } catch (Exception e) {
                cause = e;
            }

            // Retry on missing response or authentication/request errors
            if (!(statusCode.get() == HttpURLConnection.HTTP_BAD_REQUEST || statusCode.get() == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode.get() == HttpURLConnection.HTTP_FORBIDDEN || statusCode.get() == 0)) {
                if (!FormatUtils.isNull(cause)) throw cause;
                return data;
            }
            // A 400 is retried with the same credentials, while a 401 or 403 clears them first. A
            // status left at 0 is also retried.
            if (statusCode.get() == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode.get() == HttpURLConnection.HTTP_FORBIDDEN) authData = null;
        } while (++tries < 3);

        // Reached only when all three attempts ended in 400, 401, 403 or no recorded status.
        throw new Exception("Erro ao autenticar a integração " + key);
    }

    public String request(String urlEndpoint, String method, String body) throws Exception {
        // Same as requestFiltered, but any body, including an empty one, passes validation.
        return requestFiltered(urlEndpoint, method, body, x -> true);
    }
}
