/*
 * Pulls pending orders from a remote delivery API and turns each one into a Sale, then pushes
 * status changes back to the API. Auth tokens come from requestAuthKeys and are cached in
 * tokenConfig, one per store username; fetchEvents queries every token, tags each order with its
 * username and keeps the raw JSON as the event note. populateSale later re-reads that note,
 * reduces the nested items into flat product entries and derives totals and payment. Every HTTP
 * call goes through request, which picks the token for the sale's username and retries on failed
 * authentication.
 */
package core.integration;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import core.enums.ChargeType;
import core.enums.TransactionType;
import core.beerpass.net.Address;
import core.invoice.model.Customer;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import functional.Filter;
import app.system.ApiClient;
import app.system.FormatUtils;
import app.system.JsonUtils;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WabizIntegration extends DeliveryIntegration {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile WabizIntegration instance;
    /**
     * Result of requestAuthKeys, holding a "tokens" array whose entries carry username,
     * access_token and expires_in; it stays null until onBeforeSync runs.
     */
    private JSONObject tokenConfig;

    public WabizIntegration(String cnpj, String webhookId) {
        super(cnpj, webhookId);
    }

    /**
     * Only the first call creates and starts the integration, so later calls get that same
     * instance whatever cnpj or webhookId they pass.
     */
    public static WabizIntegration getInstance(String cnpj, String webhookId) {
        if (instance != null) return instance;
        synchronized (WabizIntegration.class) {
            if (instance != null) return instance;
            instance = new WabizIntegration(cnpj, webhookId);
            instance.startIfEnabled();
        }
        return instance;
    }

    @Override
    void onBeforeSync() throws Exception {
        this.tokenConfig = requestAuthKeys();
    }

    @Override
    public List<OrderData> fetchEvents() throws Exception {
        // Fetches tokens on first use, since tokenConfig starts out null.
        if (FormatUtils.isNull(this.tokenConfig)) onBeforeSync();
        JSONArray tokens = this.tokenConfig.optJSONArray("tokens");
        if (FormatUtils.isNull(tokens))
            throw new Exception(("Erro ao recuperar as chaves da integração. [" + getName()) + "]");
        List<OrderData> orders = new ArrayList<>();
        Exception error = null;
        // Each token stands for one store username; a failure for one username is recorded and the
        // loop moves on to the remaining ones.
        for (JSONObject obj : (Iterable<JSONObject>) (Iterable) tokens) {
            JSONObject params = new JSONObject();
            String username = obj.optString("username");
            try {
                String response = request("v1/orders/pending", "GET", username, params, value -> !FormatUtils.isEmptyText(value));
                if (FormatUtils.isEmptyText(response)) continue;
                new JSONArray(response).forEach(order -> {
                    JSONObject ord = (JSONObject) order;
                    // The username is written into the order JSON so populateSale can read it back
                    // as the source company, which applyStatusWithData later uses to choose the
                    // token.
                    ord.put("username", username);
                    OrderData data = new OrderData();
                    data.setId(ord.optString("internalKey"));
                    data.setLabel(ord.optString("internalKey"));
                    data.setType(ord.optString("status").toUpperCase());
                    data.setExtra(ord.optString("dateTime"));
                    // The whole order is stored as the note; fetchOrder re-parses it instead of
                    // requesting the order again.
                    data.setNote(ord.toString());
                    data.setReference(getName());
                    orders.add(data);
                });
            } catch (Exception e) {
                error = e;
            }
        }
        // Only the last recorded error is rethrown, and a FileNotFoundException is swallowed, so
        // the orders gathered so far are returned.
        if (!FormatUtils.isNull(error) && (!(error instanceof FileNotFoundException))) throw error;
        return orders;
    }

    @Override
    JsonObject fetchOrder(OrderData orderNode) throws Exception {
        return FormatUtils.parseJsonObject(orderNode.getNote());
    }

    @Override
    public void populateSale(Sale sale, JsonObject orderObj, OrderData orderNode) throws Exception {
        sale.setExternalCode(getRequiredString(orderObj, "internalKey"));
        sale.setSourceCompany(getRequiredString(orderObj, "username"));
        JsonObject service1 = getRequiredObject(orderObj, "service");
        String serviceType = getRequiredString(service1, "type").toUpperCase();
        // Only these three service types carry a delivery address; any other type counts as a
        // withdrawal, and only "TABLE" is treated as eaten on site.
        if (Arrays.asList("DELIVERY", "INTERNAL_DELIVERY", "SCHEDULEORDER_DELIVERY").contains(serviceType)) {
            sale.setAddress(this.buildDelivery(service1));
            sale.setDeliveryType(TransactionType.DELIVERY.name());
        } else {
            sale.setTakeAway(!"TABLE".equalsIgnoreCase(serviceType));
            sale.setDeliveryType(TransactionType.WITHDRAWAL.name());
        }
        sale.setCustomer(this.parseCustomer(getRequiredObject(orderObj, "customer")));
        sale.setSaleStart(getRequiredString(orderObj, "dateTime"));
        sale.setSaleEnd(sale.getSaleStart());
        // Scheduled orders, whether delivered or picked up, take their delivery date from
        // scheduleDatetime rather than from the order time.
        if (Arrays.asList("SCHEDULEORDER_DELIVERY", "SCHEDULEORDER_PICKUP").contains(serviceType)) {
            sale.setDeliveryDate(getRequiredString(service1, "scheduleDatetime"));
        }
        this.addItems(getRequiredArray(orderObj, "items"), sale);
        this.fillPaymentAndTotals(orderObj, sale);
        sale.setObservation(JsonUtils.getString(orderObj, "obs"));
        applyAddress(sale, orderObj, "orderNumber");
    }

    private Address buildDelivery(JsonObject service) throws Exception {
        JsonObject delivery = getRequiredObject(service, "delivery");
        Address address = new Address();
        address.setType(ChargeType.SHIPPING.name());
        address.setZipCode(JsonUtils.getString(delivery, "postalCode"));
        address.setStreet(JsonUtils.getString(delivery, "address"));
        address.setNumber(JsonUtils.getString(delivery, "number"));
        address.setDistrict(JsonUtils.getString(delivery, "region"));
        address.setCity(JsonUtils.getString(delivery, "city"));
        address.setState(JsonUtils.getString(delivery, "state"));
        address.setLatitude(JsonUtils.getString(delivery, "latitude"));
        address.setLongitude(JsonUtils.getString(delivery, "longitude"));
        appendNote(address, JsonUtils.getString(delivery, "compl"), JsonUtils.getString(delivery, "referencePoint"));
        // Rejects the whole order when the address built from these fields fails isComplete.
        if (!address.isComplete()) throw new IntegrationException("Pedido sem compatibilidade de endereço.");
        return address;
    }

    private Customer parseCustomer(JsonObject customer) {
        String phone = null;
        String phoneCode = JsonUtils.getString(customer, "phoneCode");
        String phoneNumber = JsonUtils.getString(customer, "phoneNumber");
        // A phone is set only when both parts are present, joined with no separator, e.g. "11" and
        // "999990000" give "11999990000".
        if (!FormatUtils.isEmptyText(phoneCode) && !FormatUtils.isEmptyText(phoneNumber)) {
            phone = phoneCode + phoneNumber;
        }
        return buildCustomer(JsonUtils.getString(customer, "name"), JsonUtils.getString(customer, "email"), JsonUtils.getString(customer, "document"), phone);
    }

    private void addItems(JsonArray items, Sale sale) throws Exception {
        sale.setProducts(new ArrayList<>());
        sale.setCombos(new ArrayList<>());
        JsonArray products = new JsonArray();
        for (JsonElement item : items) {
            JsonObject itemObj = item.getAsJsonObject();
            JsonArray options = new JsonArray();
            // The code comes from the first non-empty of the four keys, checked in this order.
            String productCode = JsonUtils.getString(itemObj, "sugGroupExternalCode");
            if (FormatUtils.isEmptyText(productCode)) {
                productCode = JsonUtils.getString(itemObj, "subGroupExternalCode");
            }
            if (FormatUtils.isEmptyText(productCode)) {
                productCode = JsonUtils.getString(itemObj, "groupExternalCode");
            }
            if (FormatUtils.isEmptyText(productCode)) {
                productCode = JsonUtils.getString(itemObj, "externalCode");
            }
            // item-level code; productCode may be replaced by a part's code below
            String groupCode = productCode;
            String productName = JsonUtils.getString(itemObj, "subGroupName");
            StringBuilder obs = new StringBuilder();
            BigDecimal value = BigDecimal.ZERO;
            BigDecimal quantity = BigDecimal.ZERO;
            JsonArray productItems = getRequiredArray(itemObj, "products");
            for (JsonElement product : productItems) {
                JsonObject productObj = product.getAsJsonObject();
                // Quantity and price are summed over the item's products, so a combo with products
                // at qty 1/price 10 and qty 1/price 5 ends up as qty 2, price 15.
                quantity = quantity.add(readAmount(productObj, "qty"));
                value = value.add(readAmount(productObj, "price"));
                JsonArray parts = getRequiredArray(productObj, "parts");
                for (JsonElement part : parts) {
                    JsonObject partObj = part.getAsJsonObject();
                    // With a single part and a group code that is empty or starts with neither
                    // "prod" nor "combo", the part itself names the product and supplies its code
                    // and observation; in any other case the part is kept as an option of the
                    // product.
                    if (parts.size() == 1 && (FormatUtils.isEmptyText(groupCode) || (!groupCode.startsWith("prod") && !groupCode.startsWith("combo")))) {
                        productName = JsonUtils.getString(partObj, "name");
                        productCode = JsonUtils.getString(partObj, "externalCode");
                        String partObs = JsonUtils.getString(partObj, "obs");
                        if (!FormatUtils.isEmptyText(partObs)) obs.append(partObs);
                    } else options.add(part);
                    // Options from customization "others", "edge" and "additionals" are all
                    // flattened into the same options array as the parts.
                    JsonObject customization = JsonUtils.getJsonObject(partObj, "customization");
                    if (FormatUtils.isNull(customization)) continue;
                    JsonArray optionArray = JsonUtils.getJsonArray(customization, "others");
                    if (!FormatUtils.isNull(optionArray)) {
                        for (JsonElement optionObj : optionArray) {
                            optionArray = JsonUtils.getJsonArray(optionObj.getAsJsonObject(), "options");
                            if (FormatUtils.isNull(optionArray)) continue;
                            optionArray.forEach(options::add);
                        }
                    }
                    JsonObject optionObj = JsonUtils.getJsonObject(customization, "edge");
                    if (!FormatUtils.isNull(optionObj)) {
                        optionArray = JsonUtils.getJsonArray(optionObj, "options");
                        if (!FormatUtils.isNull(optionArray)) optionArray.forEach(options::add);
                    }
                    optionArray = JsonUtils.getJsonArray(customization, "additionals");
                    if (!FormatUtils.isNull(optionArray)) {
                        for (JsonElement additional : optionArray) {
                            JsonArray options2 = JsonUtils.getJsonArray(additional.getAsJsonObject(), "options");
                            if (FormatUtils.isNull(options2)) continue;
                            options2.forEach(options::add);
                        }
                    }
                }
                // A non-combo item with several products gets one entry per product, and the
                // options, quantity and price are reset after each entry so the next product
                // starts from zero.
                if (FormatUtils.isEmptyText(groupCode) || !groupCode.startsWith("combo")) {
                    if (productItems.size() > 1) {
                        JsonObject product2 = new JsonObject();
                        product2.addProperty("name", productName);
                        product2.addProperty("externalCode", productCode);
                        product2.addProperty("qty", quantity.doubleValue());
                        product2.addProperty("price", value.doubleValue());
                        product2.addProperty("obs", obs.toString());
                        product2.add("options", options);
                        products.add(product2);
                        options = new JsonArray();
                        quantity = BigDecimal.ZERO;
                        value = BigDecimal.ZERO;
                    }
                }
            }
            // Parsed as (combo code) or (at most one product): combos and single-product items
            // produce one entry here from the accumulated totals, which avoids adding twice the
            // entries written per product above.
            if (!FormatUtils.isEmptyText(groupCode) && groupCode.startsWith("combo") || productItems.size() <= 1) {
                JsonObject product3 = new JsonObject();
                product3.addProperty("name", productName);
                product3.addProperty("externalCode", productCode);
                product3.addProperty("qty", quantity.doubleValue());
                product3.addProperty("price", value.doubleValue());
                product3.addProperty("obs", obs.toString());
                product3.add("options", options);
                products.add(product3);
            }
        }
        // The flat entries use the keys built above, and fillItem reads the same "obs" and
        // "options" keys for each entry.
        addItems(sale, products, "name", "externalCode", "qty", "price", null);
    }

    @Override
    void fillItem(Product product, JsonObject option, boolean combo) throws Exception {
        addSerialNumbers(product, JsonUtils.getString(option, "obs"));
        // Option entries come straight from the order JSON, so they are read with the order's own
        // name, externalCode and qty keys.
        addAttributesAndAdditionals(product, JsonUtils.getJsonArray(option, "options"), "name", "externalCode", null, "qty", combo);
    }

    private void fillPaymentAndTotals(JsonObject orderObj, Sale sale) throws Exception {
        JsonObject service = getRequiredObject(orderObj, "service");
        // Prefers internalDelivery and falls back to delivery for both the fee and the payment
        // block.
        JsonObject delivery = JsonUtils.getJsonObject(service, "internalDelivery");
        if (FormatUtils.isNull(delivery)) delivery = JsonUtils.getJsonObject(service, "delivery");
        BigDecimal total = readAmount(orderObj, "total");
        BigDecimal shipping = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal discount = readAmount(orderObj, "discounts");
        BigDecimal serviceTax = readAmount(delivery, "tax");
        if (!FormatUtils.isZeroDecimal(serviceTax)) {
            // A fee that is not charged and matches the sale source is taken off the total;
            // otherwise it is booked as shipping. With total 50 and fee 5 that gives net 45 and
            // shipping 0, or net 50 and shipping 5.
            if (!loadConfig().isDeliveryFeeCharged() && matchesSaleSource(sale)) {
                tax = tax.add(serviceTax);
            } else {
                shipping = shipping.add(serviceTax);
            }
        }
        BigDecimal netValue = total.subtract(tax);
        sale.setTotalValue(netValue.doubleValue());
        sale.setDiscount(discount.doubleValue());
        applyTotal(sale, shipping);
        JsonObject payment = JsonUtils.getJsonObject(delivery, "payment");
        String payType = null;
        BigDecimal payValue = BigDecimal.ZERO;
        String cardName = null;
        String cardFlag = null;
        if (!FormatUtils.isNull(payment)) {
            payType = JsonUtils.getString(payment, "type");
            cardName = JsonUtils.getString(payment, "name");
            payValue = readAmount(payment, "value");
            cardFlag = JsonUtils.getString(payment, "cardFlag");
        }
        // Nothing is paid and nothing is owed, so no payment is created.
        if (FormatUtils.isZeroDecimal(payValue) && FormatUtils.isZeroDecimal(netValue)) return;
        // Type "1" is recorded as money for the net value; a different non-zero paid amount
        // becomes the change value, e.g. net 45 and paid 50 set exchangeFor to "50".
        if ("1".equals(payType)) {
            createMoneyPayment(sale, netValue.doubleValue());
            if (!FormatUtils.isEqualDecimal(payValue, netValue) && !FormatUtils.isZeroDecimal(payValue))
                sale.setExchangeFor(payValue.toPlainString());
        } else if (Arrays.asList("4", "5", "6", "7").contains(payType) || getName().equals(sale.getSourceLogistic())) {
            createOnlinePayment(sale, netValue.doubleValue());
        } else {
            // Card name is preferred for the payment name, with the card flag as fallback; the
            // flag is always used as the brand.
            String name = !FormatUtils.isEmptyText(cardName) ? cardName : cardFlag;
            createCreditPayment(sale, name, netValue.doubleValue()).setCardBrand(cardFlag);
        }
    }

    @Override
    public Sale applyStatus(Sale sale, String orderStatus) {
        String statusId;
        // Remote "6" maps to local status "2", "7" to "3", and every other remote code to "1"; the
        // raw remote code is still stored as the source status.
        switch (orderStatus) {
            case "6":
                statusId = "2";
                break;
            case "7":
                statusId = "3";
                break;
            default:
                statusId = "1";
        }
        if (FormatUtils.isEmptyText(statusId)) return sale;
        sale.setSourceStatus(orderStatus);
        sale.setStatusId(statusId);
        return sale;
    }

    @Override
    public Sale applyStatusWithData(Sale sale, String orderStatus, JSONObject data) throws Exception {
        JSONObject params = new JSONObject();
        // Only codes "1" to "7" are accepted, and they are sent as integers.
        if (!this.getStatusSequence().contains(orderStatus))
            throw new IntegrationException("Status inválido para integração " + this.getDisplayName());
        params.put("internalKey", sale.getExternalCode());
        params.put("newOrderStatus", FormatUtils.parseIntegerOrNull(orderStatus));
        if (isIgnoredStatus(orderStatus)) {
            // A justification is sent only for "7", which getStatusConfigs marks as cancelled.
            params.put("additionalMessage", data.optString("justification"));
        }
        // The local sale is updated only after the remote POST succeeds, since request throws on
        // failure.
        request("v1/orders/status", "POST", sale.getSourceCompany(), params);
        return applyStatus(sale, orderStatus);
    }

    @Override
    public String getExtraInfo() {
        return "7";
    }

    @Override
    public boolean isIgnoredStatus(String status) {
        return "7".equals(status);
    }

    @Override
    public boolean isActiveStatus(String status) {
        // "2" is the confirmed code in getStatusConfigs.
        return "2".equals(status);
    }

    @Override
    public String getTrigger() {
        return "1";
    }

    @Override
    public List<String> getExtraStatuses() {
        return Collections.singletonList("1");
    }

    @Override
    public List<String> getStatusSequence() {
        return Arrays.asList("1", "2", "3", "4", "5", "6", "7");
    }

    @Override
    public boolean isFinalized(String status) {
        // Concluded ("6") and cancelled ("7") are the end states.
        return Arrays.asList("6", "7").contains(status);
    }

    @Override
    public Map<String, OrderStatus2> getStatusConfigs() {
        return ImmutableMap.<String, OrderStatus2>builder().
                put("1", OrderStatus2.PLACED).
                put("2", OrderStatus2.CONFIRMED).
                put("3", OrderStatus2.PREPARATION_STARTED).
                put("4", OrderStatus2.READY_FOR_PICKUP).
                put("5", OrderStatus2.DISPATCHED).
                put("6", OrderStatus2.CONCLUDED).
                put("7", OrderStatus2.CANCELLED).build();
    }

    @Override
    public void setIntegrationStatus(String orderStatus, IntegrationStatus status) throws Exception {
        // Always throws, for every status.
        throw new Exception("Não é possível alterar o status da integração " + this.getDisplayName());
    }

    /**
     * Returns the response body, or throws after three failed authentication attempts; any other
     * error is thrown at once without retrying.
     */
    public String request(String endpoint, String method, String clientKey, JSONObject params, Filter<String, Boolean> acceptResponse) throws Exception {
        String response;
        AtomicInteger responseCode = new AtomicInteger();
        // only failed authentications count as attempts
        for (int i = 0; i < 3; ) {
            if (this.needsRefresh()) onBeforeSync();
            JSONArray tokens = this.tokenConfig.optJSONArray("tokens");
            if (FormatUtils.isNull(tokens)) {
                onStatusSync();
                i++;
                continue;
            }
            Map<String, String> headers = new HashMap<>();
            // An empty clientKey matches every token, so the last token listed supplies the
            // Authorization header; otherwise only the token whose username equals clientKey is
            // used.
            for (JSONObject value : (Iterable<JSONObject>) (Iterable) tokens) {
                String username = value.optString("username");
                if (!FormatUtils.isEmptyText(clientKey) && !clientKey.equals(username)) continue;
                Date expiresDate = FormatUtils.parseDateTimeNoMillis(value.optString("expires_in"));
                // A token past its expiry triggers a fresh key request, but the header below is
                // still built from the entry already read.
                if (new Date().after(expiresDate)) {
                    onBeforeSync();
                }
                headers.put("Authorization", String.format("Bearer %s", value.optString("access_token")));
            }
            String body;
            Exception error = null;
            response = null;
            String target = endpoint;
            if (!FormatUtils.isNull(params)) {
                // GET sends the parameters in the query string, and the JSON body is still passed
                // along to sendRequest.
                if ("GET".equals(method))
                    target += ApiClient.toQueryString(params);
            }
            body = FormatUtils.isNull(params) ? null : params.toString();
            try {
                response = sendRequest(getBaseUrl("https://delivery.wabiz.com.br/api/"),
                        target, method, body, headers, value1 -> value1, acceptResponse, false, responseCode);
            } catch (Exception e) {
                error = e;
            }
            int statusCode = responseCode.get();
            // Code 0, 401 or 403 is treated as an authentication failure: the loop resyncs and
            // retries, and any exception from that attempt is dropped.
            if (statusCode == 0 || statusCode == 401 || statusCode == 403) {
                onStatusSync();
                i++;
                continue;
            }
            if (!FormatUtils.isNull(error)) {
                throw error;
            }
            return response;
        }
        throw new Exception("Erro ao autenticar a integração " + this.getDisplayName());
    }

    public String request(String endpoint, String method, String clientKey, JSONObject params) throws Exception {
        // Any response is accepted, even an empty one, unlike fetchEvents, which accepts only a
        // non-empty body.
        return this.request(endpoint, method, clientKey, params, value -> true);
    }
}
