/*
 * Connects a store to a delivery platform. It polls the platform's order list into OrderData
 * events, fetches each full order and builds a Sale with customer, address, items, fees and
 * payment, and sends status changes back to the platform. One shared instance is created lazily
 * and started once. Every HTTP call goes through requestWithRetry, which builds auth headers with
 * onBeforeSync and fetches new credentials after missing or unauthorized responses. The headers
 * field and the static tokenExpiry hold that auth state between calls.
 */
package core.integration;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.system.FormatUtils;
import app.system.JsonUtils;
import core.beerpass.net.Address;
import core.enums.ChargeType;
import core.enums.EventType;
import core.enums.TransactionType;
import core.invoice.model.Customer;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import functional.Filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AiqfomeIntegration extends DeliveryIntegration {

    /**
     * Shared instance built by the first getInstance call; later calls return it and ignore their
     * arguments.
     */
    private static AiqfomeIntegration instance;
    /**
     * Expiry of the access token in epoch milliseconds; requestWithRetry only checks it for zero,
     * which forces new credentials before the next attempt. Being static, it is shared across
     * instances.
     */
    private static long tokenExpiry;
    /**
     * Auth headers built by onBeforeSync; null until the first sync, which fetchEvents and
     * requestWithRetry both check for.
     */
    private JSONObject headers;
    /**
     * getOrigin calls toString on this, so setOrigin must run before getOrigin.
     */
    private EventType info;

    private AiqfomeIntegration(String idloja, String authKey) {
        super(idloja, authKey);
    }

    /**
     * Double-checked creation under the class lock, so only one instance is built even when
     * several threads race on the first call.
     */
    public static AiqfomeIntegration getInstance(String idloja, String authKey) {
        if (instance == null) {
            synchronized (AiqfomeIntegration.class) {
                if (instance == null) {
                    instance = new AiqfomeIntegration(idloja, authKey);
                    // Runs inside the lock, so starting happens at most once, right after
                    // creation.
                    instance.startIfEnabled();
                }
            }
        }
        return instance;
    }

    @Override
    protected long getIntervalMillis() {
        // Poll interval of 30 seconds.
        return 30000;
    }

    @Override
    void onBeforeSync() throws Exception {
        // The credential response supplies the user agent, the client authorization and the access
        // token; optString turns any missing value into an empty header rather than failing.
        JSONObject response = requestAuthKeys();
        JSONObject headers = new JSONObject();
        headers.put("Aiq-User-Agent", response.optString("aiq_user_agent"));
        headers.put("Aiq-Client-Authorization", response.optString("aiq_client_authorization"));
        headers.put("Authorization", String.format("Bearer %s", response.optString("access_token")));
        this.headers = headers;
        // Expiry is REQUEST_DATE plus expires_in seconds, for example 1,000,000 ms + 3600 × 1000 =
        // 4,600,000 ms; getLong throws if expires_in is absent, whereas a missing REQUEST_DATE
        // counts as zero.
        tokenExpiry = new Date(response.optLong("REQUEST_DATE")).getTime() + (response.getLong("expires_in") * 1000L);
    }

    @Override
    public boolean matchesSale(Sale sale) {
        // A sale matches when it has no logistic source, or when its source equals this
        // integration's name.
        return !sale.hasSourceLogistic() || name.equals(sale.getSource());
    }

    @Override
    String getOrigin() {
        return info.toString();
    }

    @Override
    public void setOrigin(EventType info) {
        this.info = info;
    }

    @Override
    public List<OrderData> fetchEvents() throws Exception {

        // Credentials must exist before the first page request.
        if (FormatUtils.isNull(headers)) onBeforeSync();

        List<OrderData> results = new ArrayList<>();
        // Paging starts at "orders" and follows links.next until it comes back empty.
        String endpoint = "orders";
        do {
            JSONObject response;
            String string = requestWithRetry(endpoint, "GET", "", result -> !FormatUtils.isEmptyText(result) || new JSONObject(result).optJSONArray("data").isEmpty());
            // An empty body ends paging early and returns the events gathered from earlier pages.
            if (FormatUtils.isEmptyText(string)) return results;

            response = new JSONObject(string);
            JSONObject links = response.optJSONObject("links");
            // Without a links object, this page's data is not added and the earlier results are
            // returned.
            if (FormatUtils.isNull(links)) return results;

            // The next link is read before the page is processed, so an empty value lets this page
            // finish and then stops the loop.
            endpoint = links.optString("next");
            response.optJSONArray("data").forEach(object -> {
                JSONObject event = (JSONObject) object;
                OrderData orderData = new OrderData();
                orderData.setId(event.optString("order_id"));
                // Label and id are both the order id; fetchOrder(OrderData) looks the order up by
                // the label.
                orderData.setLabel(event.optString("order_id"));

                String type;
                // Flags are checked in order of precedence: an order flagged both is_ready and
                // is_cancelled becomes CANCELLED, and one with no flag set becomes CREATED.
                if (event.optBoolean("is_cancelled")) {
                    type = "CANCELLED";
                } else if (event.optBoolean("is_ready")) {
                    type = "READY";
                } else if (event.optBoolean("is_read")) {
                    type = "READ";
                } else
                    type = "CREATED";
                orderData.setType(type);

                // get throws if created_at is missing, which aborts the whole fetch.
                orderData.setExtra(event.get("created_at").toString());
                orderData.setReference(name);
                results.add(orderData);
            });
        } while (!FormatUtils.isEmptyText(endpoint));
        return results;
    }

    /**
     * Returns the order's "data" object, or null when the response doesn't parse or any exception
     * occurs, which is printed rather than rethrown.
     */
    private JsonObject fetchOrder(String id) {
        JsonObject order;
        try {
            String response = request(String.format("orders/%s", id), "GET", "");
            if (FormatUtils.isNull(order = FormatUtils.parseJsonObject(response))) return null;
            return JsonUtils.getJsonObject(order, "data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    JsonObject fetchOrder(OrderData orderData) {
        return fetchOrder(orderData.getLabel());
    }

    @Override
    public Sale createSale(JsonObject order, String status, OrderData orderData) throws Exception {
        // Each required part that is missing (id, user, created_at, items, payment method) raises
        // an IntegrationException naming that part.
        return createSaleFrom(status, sale -> {
            String externalCode = JsonUtils.getString(order, "id");
            if (FormatUtils.isEmptyText(externalCode))
                throw new IntegrationException("Pedido sem informação. [ID]");
            sale.setExternalCode(externalCode);

            JsonObject user = JsonUtils.getJsonObject(order, "user");
            if (FormatUtils.isNull(user))
                throw new IntegrationException("Pedido sem informação. [USER]");
            sale.setCustomer(parseCustomer(user));

            // is_pickup true gives a withdrawal; anything else, including an absent flag, is
            // treated as a delivery.
            TransactionType transactionType = JsonUtils.getBoolean(order, "is_pickup") ? TransactionType.WITHDRAWAL : TransactionType.DELIVERY;

            sale.setDeliveryType(transactionType.name());
            if (sale.isDelivery()) {
                if (JsonUtils.getBoolean(order, "is_aiqentrega_delivery")) {
                    applyDriver(order, sale);
                    // This has to come before applyPayment, which reads the source logistic to
                    // decide how to handle the platform fee; applyStatusWithData and matchesSale
                    // read it too.
                    sale.setSourceLogistic(name);
                }
                // An address is only parsed for deliveries, so pickups do not need one.
                sale.setAddress(parseAddress(user));
            }

            String createdAt = JsonUtils.getString(order, "created_at");
            if (FormatUtils.isEmptyText(createdAt))
                throw new IntegrationException("Pedido sem informação. [CREATEDAT]");
            sale.setSaleStart(createdAt);
            // Start and end are both set to the creation time.
            sale.setSaleEnd(sale.getSaleStart());

            JsonArray items = JsonUtils.getJsonArray(order, "items");
            if (FormatUtils.isNull(items))
                throw new IntegrationException("Pedido sem informação. [ITEMS]");
            addItems(items, sale);

            applyPayment(order, sale);
            sale.setObservation(JsonUtils.getString(order, "order_observations"));

            applyAddress(sale, order, "id");
        });
    }

    /**
     * Reads the address nested under the user; complement and reference go into the address note,
     * and an address that fails isComplete rejects the order.
     */
    private Address parseAddress(JsonObject object) throws Exception {
        JsonObject address = JsonUtils.getJsonObject(object, "address");
        if (FormatUtils.isNull(address))
            throw new IntegrationException("Pedido sem informação. [USER -> ADDRESS]");

        Address location = new Address();
        location.setType(ChargeType.SHIPPING.toString());
        location.setStreet(JsonUtils.getString(address, "street_name"));
        location.setNumber(JsonUtils.getString(address, "number"));
        location.setDistrict(JsonUtils.getString(address, "neighborhood_name"));
        location.setCity(JsonUtils.getString(address, "city_name"));
        location.setState(JsonUtils.getString(address, "state_uf"));

        appendNote(
                location,
                JsonUtils.getString(address, "complement"),
                JsonUtils.getString(address, "reference")
        );

        if (!location.isComplete())
            throw new IntegrationException("Pedido sem compatibilidade de endereço.");
        return location;
    }

    private Customer parseCustomer(JsonObject user) {
        String name = JsonUtils.getString(user, "name");
        String surname = JsonUtils.getString(user, "surname");
        // Joins the two parts: "Ana" and "Lima" give "Ana Lima"; an empty name gives just the
        // surname, and an empty surname gives just the name.
        name = FormatUtils.isEmptyText(name) ? surname : !FormatUtils.isEmptyText(surname) ? name + ' ' + surname : name;
        String phone = JsonUtils.getString(user, "mobile_phone");
        // Mobile phone is preferred, with the other phone number as fallback.
        if (FormatUtils.isEmptyText(phone)) phone = JsonUtils.getString(user, "phone_number");
        String email = JsonUtils.getString(user, "email");
        String identity = JsonUtils.getString(user, "document_receipt");
        return buildCustomer(name, email, identity, phone);
    }

    private void addItems(JsonArray array, Sale sale) throws Exception {
        // Fresh product and combo lists are set before the inherited addItems fills them using
        // these item keys.
        sale.setProducts(new ArrayList<>());
        sale.setCombos(new ArrayList<>());
        addItems(sale, array, "name", "sku", "quantity", "unit_value", null);
    }

    @Override
    void fillItem(Product product, JsonObject item, boolean isCombo) throws Exception {
        // Item observations are passed to addSerialNumbers first, then mandatory and additional
        // complements are merged into one array for addAttributesAndAdditionals.
        addSerialNumbers(product, JsonUtils.getString(item, "observations"));
        JsonArray complements = new JsonArray();
        JsonArray array = JsonUtils.getJsonArray(item, "order_mandatory_items");
        if (!FormatUtils.isNull(array)) {
            array.forEach(element -> {
                JsonObject complement = element.getAsJsonObject();
                // Added before the zero check, so free complements still become attributes even
                // though they leave the price unchanged.
                complements.add(complement);

                BigDecimal unitValue = FormatUtils.parseDecimalOrZero(JsonUtils.getString(complement, "value"));
                if (FormatUtils.isZeroDecimal(unitValue)) return;

                BigDecimal quantity = FormatUtils.parseDecimalOrDefault(JsonUtils.getString(complement, "quantity"), BigDecimal.ONE);
                BigDecimal totalValue = FormatUtils.parseDecimalOrZero(product.getTotalValue());
                BigDecimal taxRate = FormatUtils.parseDecimalOrZero(product.getTaxRate());

                // Example: total 20, value 2.5, quantity 2 gives 20 + 5 = 25; quantity defaults to
                // 1 when it can't be parsed.
                BigDecimal newTotal = totalValue.add(unitValue.multiply(quantity));
                product.setTotalValue(newTotal.toPlainString());
                // The taxed total is recomputed from the new total each time, not summed on its
                // own.
                product.setTotalValueToTax(newTotal.multiply(taxRate).toPlainString());
            });
        }

        array = JsonUtils.getJsonArray(item, "order_additional_items");
        if (!FormatUtils.isNull(array)) {
            array.forEach(element -> {
                JsonObject complement = element.getAsJsonObject();
                // Additional items are given quantity 1 on the item's own JSON, and their value is
                // added once.
                complement.addProperty("quantity", 1);
                complements.add(complement);

                BigDecimal unitValue = FormatUtils.parseDecimalOrZero(JsonUtils.getString(complement, "value"));
                if (FormatUtils.isZeroDecimal(unitValue)) return;

                BigDecimal totalValue = FormatUtils.parseDecimalOrZero(product.getTotalValue());
                BigDecimal taxRate = FormatUtils.parseDecimalOrZero(product.getTaxRate());

                BigDecimal newTotal = totalValue.add(unitValue);
                product.setTotalValue(newTotal.toPlainString());
                product.setTotalValueToTax(newTotal.multiply(taxRate).toPlainString());
            });
        }

        addAttributesAndAdditionals(product, complements, "name", "sku", "unit_value", "quantity", isCombo);
    }

    private void applyPayment(JsonObject order, Sale sale) throws Exception {
        // Needs the payment method and its total, otherwise the order is rejected.
        JsonObject pay = JsonUtils.getJsonObject(order, "payment_method");
        if (FormatUtils.isNull(pay))
            throw new IntegrationException("Pedido sem informação. [PAYMENT_METHOD]");

        boolean isOnline = JsonUtils.getBoolean(pay, "pre_paid");
        Double value = JsonUtils.getDoubleOrNull(pay, "total");
        if (FormatUtils.isNull(value))
            throw new IntegrationException("Pedido sem informação. [PAYMENT_METHOD -> TOTAL]");

        // Shipping cost comes from delivery_tax, zero when absent or unparseable.
        BigDecimal shippingCost = FormatUtils.parseDecimalOrZero(JsonUtils.getString(pay, "delivery_tax"));
        BigDecimal store;
        BigDecimal plataform;
        BigDecimal tax = BigDecimal.ZERO;
        JsonObject service = JsonUtils.getJsonObject(pay, "service_fee");
        if (!FormatUtils.isNull(service)) {
            store = FormatUtils.parseDecimalOrZero(JsonUtils.getString(service, "store"));
            plataform = FormatUtils.parseDecimalOrZero(JsonUtils.getString(service, "aiq"));
            // The platform fee is either taken off the total or charged together with the store fee
            if (!FormatUtils.isZeroDecimal(plataform) && !loadConfig().isDeliveryFeeCharged() && (!name.equals(sale.getSourceLogistic()) || isOnline)) {
                // Example: total 50, platform fee 1.5, store fee 2 with the deduction applying
                // gives total 48.5 and tax 2; otherwise the total stays 50 and tax becomes 3.5.
                value = FormatUtils.doubleToDecimalOrZero(value).subtract(plataform).doubleValue();
            } else
                store = store.add(plataform);
            tax = tax.add(store);
        }

        applyTotal(sale, shippingCost);
        // Tax is set, rounded to cents, only when it is nonzero.
        if (!FormatUtils.isZeroDecimal(tax)) sale.setTaxValue(FormatUtils.roundToCents(tax).doubleValue());
        sale.setDiscount(JsonUtils.getDoubleOrNull(pay, "coupon_value"));
        sale.setExchangeFor(JsonUtils.getString(pay, "change"));
        // The total set here is the value after any platform fee deduction, and the same value is
        // used for the payment.
        sale.setTotalValue(value);

        String payment = JsonUtils.getString(pay, "name");
        if (FormatUtils.isEmptyText(payment))
            throw new IntegrationException("Pedido sem informação. [PAYMENT_METHOD -> NAME]");

        // Prepaid orders get a named online payment. Otherwise a name containing "dinheiro" in any
        // case, or a positive change value, gives a money payment, and any other name a credit
        // payment.
        if (isOnline) {
            createNamedOnlinePayment(sale, payment, value);
        } else if (payment.toLowerCase().contains("dinheiro") || FormatUtils.parseDecimalOrZero(sale.getChangeValue()).signum() > 0) {
            createMoneyPayment(sale, value);
        } else
            createCreditPayment(sale, payment, value);
    }

    private void applyDriver(JsonObject order, Sale sale) {
        if (FormatUtils.isNull(order)) return;
        sale.setCarrierName(JsonUtils.getString(order, "driver_name"));
        // Only the digits of the driver phone are kept.
        sale.setCarrierPhone(FormatUtils.digitsOnly(JsonUtils.getString(order, "driver_phone")));
    }

    @Override
    public Sale applyStatus(Sale sale, String status) {
        // CANCELLED maps to "3", READY to "2", and any other status to "1".
        String idStatus;
        if (isIgnoredStatus(status))
            idStatus = "3";
        else if (isFinalized(status))
            idStatus = "2";
        else idStatus = "1";

        sale.setSourceStatus(status);
        sale.setStatusId(idStatus);

        return sale;
    }

    @Override
    public Sale applyStatusWithData(Sale sale, String status, JSONObject data) throws Exception {
        // Cancellation is never sent to the platform; the order is fetched again and the status is
        // applied only if the platform already shows it cancelled.
        if ("CANCELLED".equals(status)) {
            JsonObject order = fetchOrder(sale.getExternalCode());
            if (FormatUtils.isNull(order))
                throw new IntegrationException("Erro ao atualizar o status do pedido");
            if (!JsonUtils.getBoolean(order, "is_cancelled"))
                throw new IntegrationException("Não foi possível cancelar o pedido, entre em contato com " + key + " para realizar esta operação");
            return applyStatus(sale, status);
        }

        JSONObject json = new JSONObject();
        json.put("order_id", sale.getExternalCode());
        String endpoint = null;

        switch (status) {
            case "READ":
                endpoint = "orders/mark-as-read";
                break;
            case "READY":
                // When the platform handles the delivery, READY is not posted but is still applied
                // locally.
                if (!name.equals(sale.getSourceLogistic()))
                    endpoint = "orders/mark-as-ready";
                break;
            default:
                // Any other status, CREATED for example, is rejected.
                throw new IntegrationException("Erro ao atualizar o status do pedido");
        }

        // The endpoints have no placeholders, so the format leaves them unchanged; the order id
        // goes in the JSON body.
        if (!FormatUtils.isEmptyText(endpoint)) request(String.format(endpoint, sale.getExternalCode()), "POST", json.toString());
        return applyStatus(sale, status);
    }

    @Override
    public String getExtraInfo() {
        return "CANCELLED";
    }

    @Override
    public boolean isIgnoredStatus(String status) {
        return "CANCELLED".equals(status);
    }

    @Override
    public boolean isActiveStatus(String status) {
        return "READ".equals(status);
    }

    @Override
    public String getTrigger() {
        return "CREATED";
    }

    @Override
    public List<String> getStatusSequence() {
        // Statuses in their order of progression.
        return Arrays.asList("CREATED", "READ", "READY", "CANCELLED");
    }

    @Override
    public boolean isFinalized(String status) {
        return "READY".equals(status);
    }

    @Override
    public Map<String, OrderStatus2> getStatusConfigs() {
        // Maps each platform status to its internal order status.
        return ImmutableMap.<String, OrderStatus2>builder()
                .put("CREATED", OrderStatus2.PLACED)
                .put("READ", OrderStatus2.CONFIRMED)
                .put("READY", OrderStatus2.CONCLUDED)
                .put("CANCELLED", OrderStatus2.CANCELLED)
                .build();
    }

    @Override
    public StoreInfo fetchRemoteSale(String code) {
        return null;
    }

    @Override
    public void setIntegrationStatus(String status, IntegrationStatus job) {
    }

    /**
     * Makes up to three attempts, fetching credentials first whenever headers are missing or
     * tokenExpiry has been zeroed, and copying the JSON headers into a plain map for sendRequest.
     */
    public String requestWithRetry(String endpoint, String method, String params, Filter<String, Boolean> filter) throws Exception {
        String string = null;

        // sendRequest reports the HTTP status code through this holder.
        AtomicInteger responseCode = new AtomicInteger();

        int tries = 0;
        do {
            if (FormatUtils.isNull(headers) || tokenExpiry == 0L) onBeforeSync();
            Map<String, String> headers = new HashMap<>();
            this.headers.keySet().forEach(k -> headers.put(k, this.headers.optString(k)));
            Exception exception = null;
            try {
                string = sendRequest(
                        "https://purple-box.aiqfome.com/alfredo/",
                        endpoint,
                        method,
                        params,
                        headers,
                        response -> response,
                        filter,
                        false,
                        responseCode
                );
            } catch (Exception e) {
                exception = e;
            }

            // No response or an unauthorized one forces new credentials on the next attempt
            int code = responseCode.get();
            // Example: a 401 on the first try zeroes tokenExpiry, so the second try fetches new
            // keys. Any other code rethrows a caught exception or returns the body, whatever that
            // status is.
            if (code == 0 || code == 401 || code == 403) {
                tokenExpiry = 0L;
            } else if (!FormatUtils.isNull(exception)) throw exception;
            else
                return string;


        } while (++tries < 3);
        // Reached only after three attempts that ended with no status code, 401 or 403.
        throw new Exception("Erro ao autenticar a integração " + key);
    }

    public String request(String endpoint, String method, String params) throws Exception {
        // The filter accepts every response.
        return requestWithRetry(endpoint, method, params, result -> true);
    }
}
