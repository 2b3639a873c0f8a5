/*
 * Polls a remote ordering service for orders, turns each order's JSON into a Sale, and sends
 * status changes back to the service. getInstance creates one shared instance and starts it if
 * enabled, with a 30-second interval. Every call goes through requestWithRetry, which needs the
 * static merchantIds list. onBeforeSync loads that list, and an authentication failure clears it
 * so the next call reloads it. fetchEvents lists orders for each merchant id and stores that id in
 * each OrderData note. fetchOrder and createSale read it back to load the full order and build the
 * Sale, and the status names from mapStatus drive applyStatus and applyStatusWithData.
 */
package core.integration;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.system.ApiClient;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnotaAiIntegration extends DeliveryIntegration {

    /**
     * Merchant ids from the auth-key response, each also used as an Authorization header value.
     * Null means they are not loaded yet or were dropped after an authentication failure, and
     * fetchEvents and requestWithRetry then reload them. The field is static, so every instance of
     * this class shares it.
     */
    private static List<String> merchantIds;
    /**
     * Set through setOrigin; getOrigin calls toString on it, so setOrigin must run before
     * getOrigin.
     */
    private EventType config4;

    private static AnotaAiIntegration instance;

    private AnotaAiIntegration(String name, String key) {
        super(name, key);
    }

    /**
     * Double-checked lazy creation: the first call builds the instance from its arguments and
     * starts it if enabled. Later calls return that same instance and ignore their name and key.
     */
    public static AnotaAiIntegration getInstance(String name, String key) {
        if (instance == null) {
            synchronized (AnotaAiIntegration.class) {
                if (instance == null) {
                    instance = new AnotaAiIntegration(name, key);
                    instance.startIfEnabled();
                }
            }
        }
        return instance;
    }

    @Override
    protected long getIntervalMillis() {
        return 30_000;
    }

    @Override
    void onBeforeSync() throws Exception {
        // Builds the list locally from the "merchant_ids" array, turning each entry into a string,
        // and assigns the field only once the list is complete.
        JSONObject params = requestAuthKeys();
        List<String> merchantIds = new ArrayList<>();
        params.optJSONArray("merchant_ids").forEach(
                id -> merchantIds.add(id.toString()));
        this.merchantIds = merchantIds;
    }

    @Override
    String getOrigin() {
        return config4.toString();
    }

    @Override
    public void setOrigin(EventType config) {
        config4 = config;
    }

    @Override
    public List<OrderData> fetchEvents() throws Exception {

        // Loads the keys on first use, or again after requestWithRetry has cleared them. If they
        // are still missing, the poll fails with the integration name in the message.
        if (FormatUtils.isNull(merchantIds))
            onBeforeSync();

        if (FormatUtils.isNull(merchantIds))
            throw new Exception("Erro ao recuperar as chaves da integração. [" + name + "]");

        List<OrderData> orders = new ArrayList<>();
        // Pages through each merchant's orders from page 1 until a page gives an empty result, no
        // "info" or an empty "docs". For example, two full pages followed by an empty one cost
        // three requests for that merchant.
        for (String integrationId : merchantIds) {

            int page = 0;
            do {
                page++;
                JSONObject data = new JSONObject();
                data.put("integration_id", integrationId);
                data.put("currentpage", page);

                // Passing integration_id makes requestWithRetry use this merchant id as the
                // Authorization header. The filter accepts only non-empty responses.
                String result = requestWithRetry("ping/list", "GET", data, (r) -> !FormatUtils.isEmptyText(r));
                if (FormatUtils.isEmptyText(result))
                    break;

                // org.json's getJSONObject throws when "info" is absent, so in that case the
                // exception leaves fetchEvents instead of reaching the break below.
                JSONObject jsonObject = new JSONObject(result).getJSONObject("info");
                if (FormatUtils.isNull(jsonObject))
                    break;

                JSONArray jsonArray = jsonObject.optJSONArray("docs");
                if (FormatUtils.isNull(jsonArray) || jsonArray.isEmpty())
                    break;

                jsonArray.forEach(item -> {
                    JSONObject object = (JSONObject) item;

                    // Id and label both hold the order "_id", and type holds the status name
                    // mapped from "check". The note keeps the merchant id, which fetchOrder and
                    // createSale later read, and the reference holds this integration's name.
                    OrderData record = new OrderData();
                    record.setId(object.get("_id").toString());
                    record.setLabel(object.get("_id").toString());
                    record.setType(mapStatus(object.optString("check")));
                    record.setNote(integrationId);
                    record.setReference(name);
                    orders.add(record);
                });
            } while (true);
        }
        return orders;
    }

    @Override
    JsonObject fetchOrder(OrderData record) {
        // Uses the label as the order id and the note as the merchant id, as fetchEvents set them.
        return fetchOrder(record.getLabel(), record.getNote());
    }

    /**
     * Returns the "info" object of the ping/get response for one merchant. It returns null when
     * the response does not parse to an object or when any exception is thrown; the exception is
     * printed.
     */
    JsonObject fetchOrder(String orderId, String integrationId) {
        try {
            JSONObject data = new JSONObject();
            data.put("integration_id", integrationId);
            JsonObject object = FormatUtils.parseJsonObject(request("ping/get/" + orderId, "GET", data));
            if(FormatUtils.isNull(object))
                return null;

            return JsonUtils.getJsonObject(object, "info");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Sale createSale(JsonObject entryOrder, String json, OrderData record) throws Exception {
        // Fills the sale inside the createSaleFrom callback. Each IntegrationException names a
        // required order field that is missing.
        return createSaleFrom(json, sale -> {

            String _id = JsonUtils.getString(entryOrder, "_id");
            if (FormatUtils.isEmptyText(_id))
                throw new IntegrationException("Pedido sem informação. [_ID]");

            sale.setExternalCode(_id);
            sale.setSourceCompany(record.getNote());

            // "DELIVERY" gives a delivery sale, "LOCAL" gives a withdrawal that is not take-away,
            // and any other non-empty type gives a take-away withdrawal.
            String type = JsonUtils.getString(entryOrder, "type");
            if (FormatUtils.isEmptyText(type))
                throw new IntegrationException("Pedido sem informação. [TYPE]");
            else if ("DELIVERY".equals(type)) {
                sale.setDeliveryType(TransactionType.DELIVERY.name());
            } else {
                sale.setTakeAway(true);
                if ("LOCAL".equals(type))
                    sale.setTakeAway(false);
                sale.setDeliveryType(TransactionType.WITHDRAWAL.name());
            }

            // Only delivery orders need an address; buildDeliveryAddress throws when it is missing
            // or incomplete.
            if (sale.isDelivery()) {
                sale.setAddress(buildDeliveryAddress(entryOrder));
            }

            // A missing or unreadable delivery fee counts as zero.
            applyTotal(sale, FormatUtils.parseDecimalOrZero(JsonUtils.getString(entryOrder, "deliveryFee")));

            sale.setCustomer(buildCustomer(entryOrder));

            String createdAt = JsonUtils.getString(entryOrder, "createdAt");
            if (FormatUtils.isEmptyText(createdAt))
                throw new IntegrationException("Pedido sem informação. [CREATEDAT]");

            // The creation time, parsed with its offset, becomes both the start and the end of the
            // sale.
            Date date = FormatUtils.parseIsoWithOffset(createdAt);
            sale.setSaleStart(FormatUtils.formatDateTime(date));
            sale.setSaleEnd(sale.getSaleStart());

            // A scheduled order gives a "date" and a "start" time in HH:mm. The delivery date
            // becomes the start time on the same day as the date or on the next day, whichever
            // lies closer to the date.
            JsonObject schedule = JsonUtils.getJsonObject(entryOrder, "schedule_order");
            if (!FormatUtils.isNull(schedule)) {
                try {
                    Date scheduleDate = FormatUtils.parseIsoWithOffset(JsonUtils.getString(schedule, "date"));
                    Calendar startTime = Calendar.getInstance();
                    startTime.setTime(FormatUtils.parseDateLocal(JsonUtils.getString(schedule, "start"), "HH:mm"));

                    Calendar scheduleTime = Calendar.getInstance();
                    scheduleTime.setTime(scheduleDate);
                    scheduleTime.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY));
                    scheduleTime.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));

                    // Example: if the date falls at 23:30 and start is 00:15, the same-day
                    // candidate is 23h15 away and the next-day one is 45 minutes away, so the next
                    // day is used. Any parsing failure leaves the delivery date unset and the sale
                    // still goes on.
                    Calendar tomorrowTime = Calendar.getInstance();
                    tomorrowTime.setTime(scheduleTime.getTime());
                    tomorrowTime.add(Calendar.DAY_OF_MONTH, 1);

                    // Use whichever of the two candidate start times lies closer to the scheduled date
                    long diff1 = Math.abs(scheduleDate.getTime() - scheduleTime.getTime().getTime());
                    long diff2 = Math.abs(scheduleDate.getTime() - tomorrowTime.getTime().getTime());

                    scheduleTime = diff1 < diff2 ? scheduleTime : tomorrowTime;
                    sale.setDeliveryDate(FormatUtils.formatDateTime(scheduleTime.getTime()));

                } catch (Exception ex) {
                }
            }

            // Items are required; buildItems replaces whatever product and combo lists the sale
            // already had.
            JsonArray items = JsonUtils.getJsonArray(entryOrder, "items");
            if (FormatUtils.isNull(items))
                throw new IntegrationException("Pedido sem informação. [ITEMS]");
            buildItems(items, sale);

            // Also sets the discount and the total value of the sale.
            buildPayments(entryOrder, sale);

            String observation = JsonUtils.getString(entryOrder, "observation");
            sale.setObservation(observation);

            applyAddress(sale, entryOrder, "shortReference");
        });
    }

    /**
     * Maps "deliveryAddress" to a SHIPPING address. Coordinates are optional, and complement and
     * reference go to appendNote. The method throws when the object is missing or when isComplete
     * rejects the result.
     */
    private Address buildDeliveryAddress(JsonObject entryOrder) throws Exception {

        JsonObject addressObject = JsonUtils.getJsonObject(entryOrder, "deliveryAddress");
        if (FormatUtils.isNull(addressObject))
            throw new IntegrationException("Pedido sem informação. [DELIVERYADDRESS]");

        Address address = new Address();
        address.setType(ChargeType.SHIPPING.toString());
        address.setZipCode(JsonUtils.getString(addressObject, "postalCode"));
        address.setStreet(JsonUtils.getString(addressObject, "streetName"));
        address.setNumber(JsonUtils.getString(addressObject, "streetNumber"));
        address.setDistrict(JsonUtils.getString(addressObject, "neighborhood"));
        address.setCity(JsonUtils.getString(addressObject, "city"));
        address.setState(JsonUtils.getString(addressObject, "state"));

        JsonObject coordinates = JsonUtils.getJsonObject(addressObject, "coordinates");
        if (!FormatUtils.isNull(coordinates)) {
            address.setLatitude(JsonUtils.getString(coordinates, "latitude"));
            address.setLongitude(JsonUtils.getString(coordinates, "longitude"));
        }

        String complement = JsonUtils.getString(addressObject, "complement");
        String reference = JsonUtils.getString(addressObject, "reference");
        appendNote(address, complement, reference);

        if (!address.isComplete())
            throw new IntegrationException("Pedido sem compatibilidade de endereço.");

        return address;
    }

    /**
     * The customer object is required; its name, id, tax id and phone go to the shared
     * buildCustomer overload.
     */
    private Customer buildCustomer(JsonObject entryOrder) throws IntegrationException {
        JsonObject customerObject = JsonUtils.getJsonObject(entryOrder, "customer");
        if (FormatUtils.isNull(customerObject))
            throw new IntegrationException("Pedido sem informação. [CUSTOMER]");

        return buildCustomer(
                JsonUtils.getString(customerObject, "name"),
                JsonUtils.getString(customerObject, "id"),
                JsonUtils.getString(customerObject, "taxPayerIdentificationNumber"),
                JsonUtils.getString(customerObject, "phone"));
    }

    /**
     * Starts with empty product and combo lists and passes addItems the order's field names for
     * name, external id, quantity and line total. No field name is given for the fourth argument.
     */
    private void buildItems(JsonArray items, Sale sale) throws Exception {
        sale.setProducts(new ArrayList<>());
        sale.setCombos(new ArrayList<>());
        addItems(sale, items, "name", "externalId", "quantity", null, "total");
    }

    @Override
    void fillItem(Product product, JsonObject item, boolean asCombo) throws Exception {
        String serial = JsonUtils.getString(item, "observation");
        addSerialNumbers(product, serial);
        JsonArray subItems = JsonUtils.getJsonArray(item, "subItems");
        addAttributesAndAdditionals(product, subItems, "name", "externalId", "price", "quantity", asCombo);
    }

    /**
     * Each payment needs a code and a name. A value that is zero or missing falls back to the
     * whole order total, so a payment with value 0 on an order totalling 52.5 is recorded as 52.5.
     */
    private void buildPayments(JsonObject entryOrder, Sale sale) throws Exception {
        JsonArray paymentsJsonArray = JsonUtils.getJsonArray(entryOrder, "payments");
        if (FormatUtils.isNull(paymentsJsonArray))
            throw new IntegrationException("Pedido sem informação. [PAYMENTS]");

        for (JsonElement element : paymentsJsonArray) {
            JsonObject paymentJsonObject = element.getAsJsonObject();

            String paymentCode = JsonUtils.getString(paymentJsonObject, "code");
            String paymentName = JsonUtils.getString(paymentJsonObject, "name");

            BigDecimal paymentTotal = null;
            try {
                paymentTotal = FormatUtils.doubleToDecimalOrZero(JsonUtils.getDoubleOrNull(paymentJsonObject, "value"));
            } catch (Exception ex) {
            }

            if (FormatUtils.isZeroDecimal(paymentTotal))
                paymentTotal = FormatUtils.doubleToDecimalOrZero(JsonUtils.getDoubleOrNull(entryOrder, "total"));

            if (FormatUtils.isEmptyText(paymentCode))
                throw new IntegrationException("Pedido sem informação. [PAYMENTS -> CODE]");
            else if (FormatUtils.isEmptyText(paymentName))
                throw new IntegrationException("Pedido sem informação. [PAYMENTS -> NAME]");

            // A non-zero change amount is stored on the sale. With several payments, the last
            // non-zero one is kept.
            BigDecimal changeFor = FormatUtils.parseDecimalOrZero(JsonUtils.getString(paymentJsonObject, "changeFor"));
            if (!FormatUtils.isZeroDecimal(changeFor))
                sale.setExchangeFor(changeFor.toPlainString());

            // Prepaid entries always become one online payment named "Pagamento Online", whatever
            // their code. Otherwise code "money" becomes a cash payment and the loop moves on.
            // Every other entry becomes a credit payment: a name of "card" in any case is replaced
            // by "Cartão", and any cardSelected text is appended, so "card" with "Visa" gives
            // "Cartão - Visa".
            boolean isPaid = JsonUtils.getBoolean(paymentJsonObject, "prepaid");
            if (isPaid) {
                createNamedOnlinePayment(sale, "Pagamento Online", paymentTotal.doubleValue());
            } else {

                if ("money".equals(paymentCode)) {
                    createMoneyPayment(sale, paymentTotal.doubleValue());
                    continue;
                } else if ("card".equalsIgnoreCase(paymentName))
                    paymentName = "Cartão";

                String cardInfo = JsonUtils.getString(paymentJsonObject, "cardSelected");
                if (!FormatUtils.isEmptyText(cardInfo))
                    paymentName += " - " + cardInfo;

                createCreditPayment(sale, paymentName, paymentTotal.doubleValue());
            }
        }

        // The sale total is the order "total" rounded to cents. Discounts add up the "amount" of
        // each entry, and unreadable amounts count as zero, so "5.00" and "2.50" give 7.5. The
        // discount is set only when the array exists.
        BigDecimal total = FormatUtils.doubleToDecimalOrZero(JsonUtils.getDoubleOrNull(entryOrder, "total"));

        JsonArray discounts = JsonUtils.getJsonArray(entryOrder, "discounts");
        if (!FormatUtils.isNull(discounts)) {
            BigDecimal discount = BigDecimal.ZERO;
            for (JsonElement discountElement : discounts) {
                JsonObject discountJsonObject = discountElement.getAsJsonObject();
                BigDecimal aux = FormatUtils.parseDecimalOrZero(JsonUtils.getString(discountJsonObject, "amount"));
                discount = discount.add(aux);
            }
            sale.setDiscount(discount.doubleValue());
        }

        sale.setTotalValue(FormatUtils.roundToCents(total).doubleValue());
    }

    // Translates the numeric "check" code of the service into a status name
    private String mapStatus(String statusAnota) {
        switch (statusAnota) {
            case "0":
                return "PLACED";
            case "1":
                return "PREPARATION_STARTED";
            case "2":
                return "READY";
            case "3":
                return "CONCLUDED";
            case "4":
                return "CANCELLED";
            case "5":
                return "REJECTED";
            case "6":
                return "CANCELLATION_REQUESTED";
            case "-2":
                return "CONFIRMED";
            // Codes not listed above become CANCELLED when they parse to an integer above 6, so
            // "9" maps to CANCELLED. Anything else, such as "-1" or non-numeric text, maps to
            // null.
            default:
                Integer code = FormatUtils.parseIntegerOrNull(statusAnota);
                if (!FormatUtils.isNull((Object) code) && code > 6)
                    return "CANCELLED";
        }
        return null;
    }

    @Override
    public Sale applyStatus(Sale sale, String sourceStatus) {
        String statusId;
        if (isIgnoredStatus(sourceStatus))
            statusId = "3";
        else if(isFinalized(sourceStatus))
            statusId = "2";
        else
            statusId = "1";

        sale.setSourceStatus(sourceStatus);
        sale.setStatusId(statusId);
        return sale;
    }

    @Override
    public Sale applyStatusWithData(Sale sale, String integrationStatus, JSONObject data) throws Exception {

        String route = "";
        JSONObject obj = new JSONObject();
        obj.put("integration_id", sale.getSourceCompany());

        switch (integrationStatus) {
            case "CONFIRMED":
            case "PREPARATION_STARTED":
                route = "order/accept";
                break;
            case "READY":
                route = "order/ready";
                break;
            case "CONCLUDED":
                route = "order/finalize";
                break;
            case "CANCELLED":
                if (data.has("justification") && !data.isNull("justification"))
                    obj.put("justification", data.getString("justification"));
                route = "order/cancel";
                break;
            default:
                throw new IntegrationException("Status inválido para integração " + this.key);
        }

        if (!FormatUtils.isEmptyText(route)) {
            try {
                request(route + "/" + sale.getExternalCode(), "POST", obj);
            } catch (Exception ex) {
                JsonObject order = fetchOrder(sale.getExternalCode(), sale.getSourceCompany());
                if (FormatUtils.isNull(order))
                    throw ex;

                String status = JsonUtils.getString(order, "check");
                if (FormatUtils.isEmptyText(status))
                    throw ex;

                status = this.mapStatus(status);
                if (FormatUtils.isEmptyText(status))
                    throw ex;

                Sale storedSale = this.saleStore.findById(sale.getKey());
                if (FormatUtils.isNull(storedSale) || status.equals(storedSale.getSourceStatus()))
                    throw ex;

                return this.applyStatus(sale, status);
            }
        }
        // After a successful post, the requested status is applied unchanged.
        return applyStatus(sale, integrationStatus);
    }

    @Override
    public String getExtraInfo() {
        return "CANCELLED";
    }

    @Override
    public boolean isIgnoredStatus(String status) {
        // Cancelled and rejected orders count as ignored, and applyStatus gives them status id
        // "3".
        return "CANCELLED".equals(status) || "REJECTED".equals(status);
    }

    @Override
    public boolean isActiveStatus(String status) {
        // Only confirmed and in-preparation orders count as active.
        return Arrays.asList("PREPARATION_STARTED", "CONFIRMED")
                .contains(status);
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
        // Lists every name that mapStatus can return, in this order.
        return Arrays.asList(
                "PLACED",
                "CONFIRMED",
                "PREPARATION_STARTED",
                "READY",
                "REJECTED",
                "CONCLUDED",
                "CANCELLATION_REQUESTED",
                "CANCELLED"
        );
    }

    @Override
    public boolean isFinalized(String status) {
        return Arrays.asList("CONCLUDED", "REJECTED", "CANCELLED")
                .contains(status);
    }

    @Override
    public Map<String, OrderStatus2> getStatusConfigs() {
        // READY maps to the dispatched-or-ready-for-pickup state, and CANCELLATION_REQUESTED maps
        // to UNDEFINED.
        return ImmutableMap.<String, OrderStatus2>builder()
                .put("PLACED", OrderStatus2.PLACED)
                .put("CONFIRMED", OrderStatus2.CONFIRMED)
                .put("PREPARATION_STARTED", OrderStatus2.PREPARATION_STARTED)
                .put("READY", OrderStatus2.DISPATCHED_OR_READY_FOR_PICKUP)
                .put("CANCELLATION_REQUESTED", OrderStatus2.UNDEFINED)
                .put("CONCLUDED", OrderStatus2.CONCLUDED)
                .put("REJECTED", OrderStatus2.REJECTED)
                .put("CANCELLED", OrderStatus2.CANCELLED)
                .build();
    }

    @Override
    public void setIntegrationStatus(String status, IntegrationStatus listener) throws Exception {
        // The integration status cannot be changed from here; every call throws.
        throw new Exception("Não é possível alterar o status da integração " + this.key);
    }

    /**
     * Makes up to three attempts. Each attempt reloads the merchant ids if they are missing and
     * sets the Authorization header to the id that matches the body's integration_id. When no id
     * is requested, the header ends up holding the last id in the list, so with [A, B, C] and no
     * request it sends C. The integration_id key is removed before sending, and for GET the
     * remaining body becomes the query string.
     */
    public String requestWithRetry(String route, String type, JSONObject body, Filter<String, Boolean> filter) throws Exception {
        AtomicInteger statusCode = new AtomicInteger();

        String requestedIntegrationId = null;

        if (!FormatUtils.isNull(body))
            requestedIntegrationId = body.optString("integration_id");

        int count = 0;
        do {
            if (FormatUtils.isNull(merchantIds))
                onBeforeSync();

            // With no keys loaded, the attempt counts as failed and the loop condition decides
            // whether to try again.
            if (FormatUtils.isNull(merchantIds)) {
                count++;
                continue;
            }

            Map<String, String> headers = new HashMap<>();

            for (String integrationId : merchantIds) {
                if (!FormatUtils.isEmptyText(requestedIntegrationId) && !requestedIntegrationId.equals(integrationId)) continue;

                headers.put("Authorization", integrationId);
                body.remove("integration_id");
            }

            String path = route;
            if (!FormatUtils.isNull(body) && "GET".equals(type))
                path += ApiClient.toQueryString(body);

            Exception error = null;
            String result = null;

            String bodyText = FormatUtils.isNull(body) ? null : body.toString();

            // statusCode is handed to sendRequest and read after it returns or throws, to decide
            // whether to retry.
            try {
                result =
                        super.sendRequest(
                                "https://api-parceiros.anota.ai/partnerauth/",
                                path,
                                type,
                                bodyText,
                                headers,
                                value -> value,
                                filter,
                                false,
                                statusCode);

            } catch (Exception ex) {
                error = ex;
            }

            // 0, 401 and 403 mean the keys must be reloaded before retrying
            int code = statusCode.get();
            if (code != 0 && code != 401 && code != 403) {
                if (!FormatUtils.isNull(error))
                    throw error;
                return result;
            }

            // Clearing the ids makes the next attempt call onBeforeSync for fresh keys. After
            // three such failures the method throws an authentication error.
            merchantIds = null;
            count++;

        } while (count < 3);

        throw new Exception("Erro ao autenticar a integração " + this.key);
    }

    public String request(String route, String type, JSONObject body) throws Exception {
        // Accepts any response, including an empty one, so only the status code can trigger a
        // retry.
        return requestWithRetry(route, type, body, (r) -> true);
    }
}
