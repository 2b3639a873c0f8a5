/*
 * Pulls recent orders from a partner ordering API for every configured merchant key, turns each
 * order's JSON into a Sale, and posts status changes back to the API. fetchEvents lists orders per
 * merchant and stores the merchant key in each OrderData note; fetchOrder uses that note to load
 * the full order, and populateSale maps it into customer, address, items, payments and totals.
 * merchantConfig, filled by onBeforeSync, is state shared by fetchEvents and sendRequest:
 * fetchEvents loads it when absent, and sendRequest reloads it when needsRefresh says so and
 * retries up to three times on authentication failures. The status methods give the base class the
 * remote status names, their order, and which ones are final or ignored.
 */
package core.integration;

import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.JsonUtils;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import core.beerpass.net.Address;
import core.enums.ChargeType;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public  class CardapioWebIntegration  extends DeliveryIntegration{

    /**
     * Shared instance created lazily by getInstance; volatile so threads that read it outside the
     * lock see the assigned reference.
     */
    private static volatile CardapioWebIntegration instance;

    /**
     * Result of requestAuthKeys; its "merchant_ids" array holds the keys that are both the
     * merchants to poll and the X-API-KEY header values. Null until onBeforeSync first runs.
     */
    private JSONObject merchantConfig;

    public CardapioWebIntegration(final String companyId, final String appId) {
        super(companyId, appId);
    }

    /**
     * companyId and appId are used only by the call that creates the instance; later calls return
     * the existing one and ignore their arguments. The instance is started inside the lock, once.
     */
    public static CardapioWebIntegration getInstance(final String companyId, final String appId) {

        if (instance == null) {
            synchronized (CardapioWebIntegration.class) {
                if (instance == null) {
                    instance = new CardapioWebIntegration(companyId, appId);
                    instance.startIfEnabled();
                }
            }
        }
        return instance;
    }

    @Override
    void onBeforeSync() throws Exception {
        // Reloads the merchant keys on every sync, replacing the previous config object.
        merchantConfig = requestAuthKeys();
    }

    @Override
    public List<OrderData> fetchEvents() throws Exception {

        // Polling can happen before any sync, so the keys are loaded on demand here.
        if (FormatUtils.isNull(merchantConfig)) {
            onBeforeSync();
        }
        final JSONArray merchantIds = merchantConfig.optJSONArray("merchant_ids");
        // Without merchant_ids no request can be authenticated, so polling fails with an error
        // instead of returning an empty list.
        if (FormatUtils.isNull(merchantIds)) {
            throw new Exception("Erro ao recuperar as chaves da integração. [" + getName() + "]");
        }

        final ArrayList<OrderData> orders = new ArrayList<>();

        // The raw cast lets the org.json array be iterated as strings; an element that is not a
        // String throws ClassCastException here.
        for (String merchantId : (Iterable<String>) (Iterable) merchantIds) {

            final JSONObject params = new JSONObject();

            final Calendar calendar = Calendar.getInstance();
            // The window reaches 18 hours back from now, e.g. a poll at 20:00 asks for orders
            // updated since 02:00 the same day; Calendar rolls the date back when the window
            // crosses midnight.
            calendar.add(Calendar.HOUR, -18);
            params.put("updated_since", FormatUtils.formatIsoOffsetXxx(calendar.getTime()));

            // The filter marks an empty body or an empty JSON array as not worth keeping; it is
            // handed to the lower-level request together with the merchant key.
            final String ordersJson = sendRequest("v1/orders", "GET", merchantId, params, response -> {
                return !FormatUtils.isEmptyText(response) && !new JSONArray(response).isEmpty();
            });

            // An empty answer means this merchant has nothing recent, so the loop moves to the
            // next key.
            if (FormatUtils.isEmptyText(ordersJson)) {
                continue;
            }

            final JSONArray ordersArr = new JSONArray(ordersJson);
            ordersArr.forEach(o -> {
                final JSONObject orderObj = (JSONObject) o;

                final OrderData orderData = new OrderData();
                // The order id is used as both id and label; fetchOrder builds its URL from the
                // label.
                orderData.setId(orderObj.optString("id"));
                orderData.setLabel(orderObj.optString("id"));
                // Upper-cased so it matches the status names in getStatusSequence and
                // getStatusConfigs.
                orderData.setType(orderObj.optString("status").toUpperCase());
                orderData.setExtra(orderObj.optString("created_at"));
                // The merchant key is kept in note because fetchOrder, populateSale and later
                // status updates need the key that owns the order.
                orderData.setNote(merchantId);
                orderData.setReference(getName());

                // Orders still waiting for payment are left out; the return only ends this lambda
                // call, so the loop continues with the next order.
                if (Arrays.asList("PENDING_PAYMENT", "PENDING_ONLINE_PAYMENT").contains(orderData.getType())){
                    return;
                }
                orders.add(orderData);
            });
        }


        return orders;
    }

    @Override
    JsonObject fetchOrder(final OrderData orderData) throws Exception {
        final String event = String.format("v1/orders/%s", orderData.getLabel());
        // Fetches one order with the merchant key saved by fetchEvents as its API key, parsing the
        // body into a Gson object for populateSale.
        return FormatUtils.parseJsonObject(sendRequest(event, "GET", orderData.getNote(), new JSONObject()));
    }

    @Override
    public void populateSale(final Sale sale, final JsonObject jsonData, OrderData order) throws Exception {
        // Fills the sale in a fixed order: delivery or pickup data, customer, dates, items,
        // payments, then note and address details.
        sale.setExternalCode(getRequiredString(jsonData, "id"));

        final String orderType = getRequiredString(jsonData, "order_type");

        // The merchant key becomes the sale's source company; applyStatusWithData later sends
        // status updates with it.
        sale.setSourceCompany(order.getNote());
        if ("DELIVERY".equalsIgnoreCase(orderType)) {
            // Any deliverer other than MERCHANT means the platform delivers, so the sale is tagged
            // with this integration as logistics; fillPayments then books every payment as online.
            if (!"MERCHANT".equalsIgnoreCase(getRequiredString(jsonData, "delivered_by"))) {
                sale.setSourceLogistic(getName());
                sale.setLogisticMerchant(order.getNote());
            }
            sale.setAddress(buildDelivery(jsonData));
            sale.setDeliveryType(TransactionType.DELIVERY.name());
        } else {
            // Among non-delivery orders only TAKEOUT counts as take-away; a CLOSED_TABLE order
            // also keeps its table number as source code when one is present.
            sale.setTakeAway("TAKEOUT".equalsIgnoreCase(orderType));
            if ("CLOSED_TABLE".equalsIgnoreCase(orderType)) {
                final String table = JsonUtils.getString(jsonData, "table_number");
                if (!FormatUtils.isEmptyText(table)) {
                    sale.setSourceCode(table);
                }
            }
            sale.setDeliveryType(TransactionType.WITHDRAWAL.name());
        }

        sale.setCustomer(buildCustomer(jsonData));
        // created_at is parsed and rewritten in the app's date-time format; the end is set to the
        // same moment as the start.
        sale.setSaleStart(FormatUtils.formatDateTime(FormatUtils.parseDateTimeSeconds(getRequiredString(jsonData, "created_at"))));
        sale.setSaleEnd(sale.getSaleStart());

        // Only scheduled orders carry a schedule object; its start time becomes the delivery date,
        // otherwise the delivery date stays unset.
        if ("SCHEDULED".equalsIgnoreCase(getRequiredString(jsonData, "order_timing"))) {
            final JsonObject schedule = getRequiredObject(jsonData, "schedule");
            sale.setDeliveryDate(FormatUtils.formatDateTime(FormatUtils.parseDateTimeSeconds(getRequiredString(schedule, "scheduled_date_time_start"))));
        }

        // Items are mapped by the shared addItems logic using this API's field names.
        fillItems(getRequiredArray(jsonData, "items"), sale);

        fillPayments(jsonData, sale);

        sale.setObservation(JsonUtils.getString(jsonData, "obs"));

        applyAddress(sale, jsonData, "display_id");
    }

    /**
     * Maps delivery_address onto a shipping Address. Block, lot, complement and reference have no
     * dedicated fields, so they are joined into the address note; an address that isComplete
     * rejects stops the import with an IntegrationException.
     */
    private Address buildDelivery(final JsonObject jsonData) throws Exception {

        final JsonObject addressJson = getRequiredObject(jsonData, "delivery_address");

        final Address deliveryModel = new Address();
        deliveryModel.setType(ChargeType.SHIPPING.name());
        deliveryModel.setZipCode(JsonUtils.getString(addressJson, "postal_code"));
        deliveryModel.setStreet(JsonUtils.getString(addressJson, "street"));
        deliveryModel.setNumber(JsonUtils.getString(addressJson, "number"));
        deliveryModel.setDistrict(JsonUtils.getString(addressJson, "neighborhood"));
        deliveryModel.setCity(JsonUtils.getString(addressJson, "city"));
        deliveryModel.setState(JsonUtils.getString(addressJson, "state"));
        deliveryModel.setLatitude(JsonUtils.getString(addressJson, "latitude"));
        deliveryModel.setLongitude(JsonUtils.getString(addressJson, "longitude"));

        appendNote(deliveryModel, new String[]{
                JsonUtils.getString(addressJson, "address_block"),
                JsonUtils.getString(addressJson, "address_lot"),
                JsonUtils.getString(addressJson, "complement"),
                JsonUtils.getString(addressJson, "reference")
        });

        if (!deliveryModel.isComplete()) {
            throw new IntegrationException("Pedido sem compatibilidade de endereço.");
        }

        return deliveryModel;
    }

    /**
     * An order without a customer node gets the generic consumer with id "1"; otherwise name, id
     * and phone come from the customer node while the tax document is read from the order root.
     */
    private Customer buildCustomer(final JsonObject jsonData) {
        final JsonObject customerNode = JsonUtils.getJsonObject(jsonData, "customer");
        if (FormatUtils.isNull(customerNode)) {
            final Customer customerDefault = new Customer();
            customerDefault.setId("1");
            customerDefault.setName("Consumidor Final - Padrão");
            return customerDefault;
        }
        return buildCustomer(
                JsonUtils.getString(customerNode, "name"),
                JsonUtils.getString(customerNode, "id"),
                JsonUtils.getString(jsonData, "fiscal_document"),
                JsonUtils.getString(customerNode, "phone")
        );
    }

    /**
     * Both lists are replaced with new empty ones before adding, so populating the same sale again
     * starts from no items.
     */
    private void fillItems(final JsonArray itemArray, final Sale saleModel) throws Exception {

        saleModel.setProducts(new ArrayList<>());
        saleModel.setCombos(new ArrayList<>());

        addItems(saleModel, itemArray, "name", "external_code", "quantity", "unit_price", "total_price");
    }

    @Override
    void fillItem(final Product productModel, final JsonObject node, boolean isCombo) throws Exception {

        addSerialNumbers(productModel, JsonUtils.getString(node, "observation"));

        final JsonArray groupsOptions = JsonUtils.getJsonArray(node, "options");

        addAttributesAndAdditionals(productModel, groupsOptions, "name", "external_code", "unit_price", "quantity", isCombo);
    }

    /**
     * Splits the order total into sale total, discount, payments and fees. free_delivery discounts
     * only offset the delivery fee; the net fee either stays in the total as courier fee or is
     * treated as an online fee removed from the total and from the payments. Example: total 50,
     * delivery fee 10, online fee case, payments card 30 and cash 20: total becomes 40, the card
     * drops to 20, cash stays 20.
     */
    private void fillPayments(final JsonObject jsonData, final Sale saleModel) throws Exception {
        BigDecimal orderTotal = readAmount(jsonData, "total");
        BigDecimal courierFee = BigDecimal.ZERO;
        BigDecimal onlineFee = BigDecimal.ZERO;

        BigDecimal totalDiscount = BigDecimal.ZERO;
        BigDecimal deliveryDiscount = BigDecimal.ZERO;

        final JsonArray discounts = getRequiredArray(jsonData, "discounts");

        for (final JsonElement element : discounts) {
            final JsonObject discountNode = element.getAsJsonObject();
            BigDecimal discountTotal = readAmount(discountNode, "total");

            // A free delivery discount is not a sale discount; it is subtracted from the delivery
            // fee below, e.g. fee 8 with an 8 free_delivery discount leaves a net fee of 0.
            if ("free_delivery".equals(JsonUtils.getString(discountNode, "kind"))) {
                deliveryDiscount = deliveryDiscount.add(discountTotal);
            } else {
                totalDiscount = totalDiscount.add(discountTotal);
            }
        }

        BigDecimal deliveryFee = readAmount(jsonData, "delivery_fee");

        if (!FormatUtils.isZeroDecimal(deliveryFee)) {
            BigDecimal net = deliveryFee.subtract(deliveryDiscount);
            // The net fee stays as courier fee when the store charges it or the sale source does
            // not match; otherwise it becomes the online fee taken out of the total and the
            // payments.
            if (loadConfig().isDeliveryFeeCharged() || !matchesSaleSource(saleModel)) {
                courierFee = courierFee.add(net);
            } else {
                onlineFee = onlineFee.add(net);
            }
        }

        final BigDecimal additionalFees = readAmount(jsonData, "additional_fee");
        final BigDecimal serviceCharge = readAmount(jsonData, "service_fee");
        BigDecimal paymentFees = BigDecimal.ZERO;
        BigDecimal changeAmount = BigDecimal.ZERO;

        // Sale values are doubles, so the BigDecimal amounts are converted only when stored.
        saleModel.setTotalValue(Double.valueOf(orderTotal.subtract(onlineFee).doubleValue()));
        saleModel.setDiscount(Double.valueOf(totalDiscount.doubleValue()));

        BigDecimal cashAmount = BigDecimal.ZERO;

        final JsonArray payments = getRequiredArray(jsonData, "payments");
        for (final JsonElement paymentElem : payments) {
            final JsonObject paymentNode = paymentElem.getAsJsonObject();
            final String paymentGroup = getRequiredString(paymentNode, "payment_type");
            final String paymentKind = getRequiredString(paymentNode, "payment_method");
            BigDecimal paymentTotal = readAmount(paymentNode, "total");

            paymentFees = paymentFees.add(readAmount(paymentNode, "payment_fee"));

            // the online delivery fee is taken off the payments until it is used up
            if (!FormatUtils.isZeroDecimal(onlineFee)) {
                // Removes as much of the remaining online fee as this payment covers. Example: fee
                // 10, payment 6 gives adjusted -4, remaining 0, fee left 4, payment 0; a next
                // payment of 30 gives remaining 26 and fee left 0.
                final BigDecimal adjusted = paymentTotal.subtract(onlineFee);
                BigDecimal remaining = FormatUtils.isNegativeDecimal(adjusted) ? BigDecimal.ZERO : adjusted;
                onlineFee = onlineFee.subtract(paymentTotal.subtract(remaining));
                paymentTotal = remaining;
            }

            // A payment fully used up by the online fee creates no payment record.
            if (FormatUtils.isZeroDecimal(paymentTotal)) {
                continue;
            }

            String brand = JsonUtils.getString(paymentNode, "card_brand");

            // Payments marked online, and every payment on a platform-delivered sale, become
            // online payments regardless of method.
            if ("online".equals(paymentGroup) || getName().equals(saleModel.getSourceLogistic())) {
                createOnlinePayment(saleModel, Double.valueOf(paymentTotal.doubleValue()));
            } else if ("money".equals(paymentKind)) {
                // Cash payments are summed and recorded as a single money payment after the loop;
                // change_for values are summed as well, with unparseable text counting as zero.
                cashAmount = cashAmount.add(paymentTotal);
                changeAmount = changeAmount.add(FormatUtils.parseDecimalOrZero(JsonUtils.getString(paymentNode, "change_for")));
            } else {
                // A brand equal to the method code carries no brand information, so it is cleared
                // before being set on the card payment.
                if (paymentKind.equals(brand)) {
                    brand = null;
                }
                createCreditPayment(saleModel, paymentMethodLabel(paymentKind), Double.valueOf(paymentTotal.doubleValue())).setCardBrand(brand);
            }
        }

        if (!FormatUtils.isZeroDecimal(cashAmount)) {
            createMoneyPayment(saleModel, Double.valueOf(cashAmount.doubleValue()));
        }

        if (!FormatUtils.isZeroDecimal(changeAmount)) {
            saleModel.setExchangeFor(changeAmount.toPlainString());
        }

        // The courier fee is passed to applyTotal only after every payment has been created.
        applyTotal(saleModel, courierFee);

        // Service, additional and payment fees are added, rounded to cents and stored as the tax
        // value only when the sum is not zero.
        BigDecimal totalAdditional = BigDecimal.ZERO.add(serviceCharge).add(additionalFees).add(paymentFees);
        if (!FormatUtils.isZeroDecimal(totalAdditional)) {
            saleModel.setTaxValue(Double.valueOf(FormatUtils.roundToCents(totalAdditional).doubleValue()));
        }
    }

    /**
     * Translates the API payment method code into the label used for card payments; matching is
     * case-sensitive and an unknown code is returned unchanged.
     */
    private String paymentMethodLabel(final String paymentMethod) {
        switch (paymentMethod) {
            case "credit_card":
            case "online_credit_card":
                return "Crédito";
            case "debit_card":
                return "Débito";
            case "meal_voucher":
                return "Vale Refeição";
            case "food_voucher":
                return "Vale Alimentação";
            case "pix":
            case "pix_auto":
                return "PIX";
            case "bank_slip":
                return "Boleto";
            case "bank_transfer":
                return "Transferência";
            case "debt_book":
                return "fiado";
            case "DIGITAL_WALLET":
                return "Carteira Digital";
        }
        return paymentMethod;
    }

    @Override
    public Sale applyStatusAndNote(Sale model, String status, String sourceMsg) {

        final String mapped;

        // CLOSED and DELIVERED map to status id "2", CANCELED to "3", and any other status to "1";
        // CANCELING returns the model without touching its status.
        switch (status) {
            case "CLOSED":
            case "DELIVERED":
                mapped = "2";
                break;
            case "CANCELED":
                mapped = "3";
                break;
            case "CANCELING":
                return model;
            default:
                mapped = "1";
        }
        if (FormatUtils.isEmptyText(mapped)) {
            return model;
        }
        model.setSourceStatus(status);
        model.setStatusId(mapped);
        return model;
    }

    @Override
    public Sale applyStatusWithData(final Sale sale, String status, final JSONObject data) throws Exception {
        final JSONObject params = new JSONObject();

        final String targetPattern;

        // Picks the endpoint for the requested status; RELEASED and WAITING_TO_CATCH both use the
        // ready endpoint, and any status not listed, READY included, throws before a request is
        // sent.
        switch (status) {
            case "SCHEDULED_CONFIRMED":
                targetPattern = "v1/orders/%s/start_preparation";
                break;
            case "CONFIRMED":
                targetPattern = "v1/orders/%s/confirm";
                break;
            case "RELEASED":
            case "WAITING_TO_CATCH":
                targetPattern = "v1/orders/%s/ready";
                break;
            case "CLOSED":
                targetPattern = "v1/orders/%s/finalize";
                break;
            case "DELIVERED":
                // A sale without delivery cannot be marked delivered remotely, so it is finalized
                // instead and recorded locally as CLOSED.
                if (!sale.isDelivery()) {
                    status = "CLOSED";
                    targetPattern = "v1/orders/%s/finalize";
                    break;
                }
                targetPattern = "v1/orders/%s/delivered";
                break;
            case "CANCELED":
                // The cancellation reason is taken from the justification field of the caller's
                // data, or empty when that field is absent.
                params.put("cancellation_reason", data.optString("justification"));
                targetPattern = "v1/orders/%s/cancel";
                break;
            default:
                throw new IntegrationException("Status inválido para integração " + getDisplayName());
        }

        final String path = String.format(targetPattern, sale.getExternalCode());
        // Posted with the merchant key stored in source company; the local status is applied only
        // when the request returns without throwing.
        sendRequest(path, "POST", sale.getSourceCompany(), params);
        return applyStatus(sale, status);
    }

    @Override
    public String getExtraInfo() {
        return "CANCELED";
    }

    @Override
    public boolean isIgnoredStatus(final String status) {
        // Both the cancelling and the cancelled states are reported as ignored.
        return "CANCELED".equals(status) || "CANCELING".equals(status);
    }

    @Override
    public boolean isActiveStatus(String status) {
        return "CONFIRMED".equals(status);
    }

    @Override
    public String getTrigger() {
        return "WAITING_CONFIRMATION";
    }

    @Override
    public List<String> getExtraStatuses() {
        return Collections.singletonList("WAITING_CONFIRMATION");
    }

    @Override
    public List<String> getStatusSequence() {
        // Order in which the remote statuses are known to progress, from waiting for confirmation
        // to the final states.
        return Arrays.asList("WAITING_CONFIRMATION", "SCHEDULED_CONFIRMED", "CONFIRMED", "READY", "RELEASED", "WAITING_TO_CATCH", "CANCELING", "DELIVERED", "CLOSED", "CANCELED");
    }

    @Override
    public boolean isFinalized(final String status) {
        return Arrays.asList("CLOSED", "DELIVERED", "CANCELED").contains(status);
    }

    @Override
    public Map<String, OrderStatus2> getStatusConfigs() {
        // CANCELING and CANCELED both map to CANCELLED, and WAITING_TO_CATCH to READY_FOR_PICKUP.
        return ImmutableMap.<String, OrderStatus2>builder()
                .put("WAITING_CONFIRMATION", OrderStatus2.PLACED)
                .put("SCHEDULED_CONFIRMED", OrderStatus2.SCHEDULED_CONFIRMED)
                .put("CONFIRMED", OrderStatus2.CONFIRMED)
                .put("READY", OrderStatus2.READY)
                .put("WAITING_TO_CATCH", OrderStatus2.READY_FOR_PICKUP)
                .put("RELEASED", OrderStatus2.DISPATCHED)
                .put("DELIVERED", OrderStatus2.DELIVERED)
                .put("CLOSED", OrderStatus2.CONCLUDED)
                .put("CANCELING", OrderStatus2.CANCELLED)
                .put("CANCELED", OrderStatus2.CANCELLED)
                .build();
    }

    @Override
    public void setIntegrationStatus(final String s, final IntegrationStatus integrationStatus) throws Exception {
        // The integration status cannot be changed here; every call throws.
        throw new Exception("Não é possível alterar o status da integração " + getDisplayName());
    }


    /**
     * Sends a request with the merchant key and retries after re-authenticating. Only a missing
     * key list or a response code of 0, 401 or 403 counts as an attempt; after three such attempts
     * it throws. Any other code returns the body, or rethrows the exception the lower call raised.
     */
    public String sendRequest(final String path, final String method, final String merchantId, final JSONObject data, final Filter<String, Boolean> predicate) throws Exception {
        final AtomicInteger code = new AtomicInteger();
        int attempts = 0;
        do {
            // Reloads the keys when the base class reports them stale, before building the
            // request.
            if (needsRefresh()) {
                onBeforeSync();
            }

            // With no key list the request cannot be authenticated, so the status is re-synced and
            // the loop tries again.
            if (FormatUtils.isNull(merchantConfig.optJSONArray("merchant_ids"))) {
                onStatusSync();
                attempts++;
            } else {

                Map<String, String> headers = new HashMap<>();
                // The merchant key itself is the API key for this request.
                headers.put("X-API-KEY", merchantId);

                Exception requestException = null;
                String response = null;
                String url = path;

                // For GET requests the params are also appended to the path as a query string.
                if (!FormatUtils.isNull(data) && "GET".equals(method)) {
                    url = path + ApiClient.toQueryString(data);
                }
                final String payload = FormatUtils.isNull(data) ? null : data.toString();

                try {
                    response = sendRequest(getBaseUrl("https://integracao.cardapioweb.com/api/partner/"), url, method, payload, headers, s -> s, predicate, false, code);
                } catch (Exception ex) {
                    requestException = ex;
                }

                // no answer or a rejected key: re-authenticate and try again
                if (code.get() == 0 || code.get() == 401 || code.get() == 403) {
                    onStatusSync();
                    attempts++;
                } else {
                    if (!FormatUtils.isNull(requestException)) {
                        throw requestException;
                    }
                    return response;
                }
            }
        } while (attempts < 3);
        // Reached only after three attempts that failed authentication or got no answer.
        throw new Exception("Erro ao autenticar a integração " + getDisplayName());
    }

    /**
     * Overload whose filter accepts every response.
     */
    public String sendRequest(final String path, final String method, final String merchantId, final JSONObject data) throws Exception {
        return sendRequest(path, method, merchantId, data, s -> true);
    }
}
