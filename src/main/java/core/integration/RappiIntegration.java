package core.integration;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.system.FormatUtils;
import app.system.JsonUtils;
import core.beerpass.net.Address;
import core.constants.IntegrationConstants;
import core.enums.ChargeType;
import core.enums.TransactionType;
import core.invoice.model.Product;
import core.invoice.model.Sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RappiIntegration extends DeliveryIntegration {

    private static RappiIntegration instance;
    private String token;

    private RappiIntegration(String name, String source) {
        super(name, source);
    }

    public static RappiIntegration getInstance(String name, String source) {
        if (instance == null) {
            synchronized (RappiIntegration.class) {
                if (instance == null) {
                    instance = new RappiIntegration(name, source);
                    instance.startIfEnabled();
                }
            }
        }
        return instance;
    }

    @Override
    void onBeforeSync() throws Exception {
        token = requestAuthKeys().optString("access_token");
    }

    @Override
    public List<OrderData> fetchEvents() throws Exception {
        List<OrderData> results = new ArrayList<>();
        String response = request(IntegrationConstants.RAPPI_ORDERS_PATH, "GET", "");
        if (FormatUtils.isEmptyText(response)) return results;

        new JSONArray(response).forEach(object -> {
            JSONObject order = (JSONObject) object;
            JSONObject detail = order.optJSONObject("order_detail");
            if (FormatUtils.isNull(detail)) return;

            OrderData orderData = new OrderData();
            orderData.setId(detail.optString("order_id"));
            orderData.setLabel(detail.optString("order_id"));
            orderData.setType(getTrigger());
            orderData.setExtra(detail.optString("created_at"));
            orderData.setNote(order.toString());
            orderData.setReference(name);
            results.add(orderData);
        });
        return results;
    }

    @Override
    JsonObject fetchOrder(OrderData orderData) {
        return FormatUtils.parseJsonObject(orderData.getNote());
    }

    @Override
    public Sale createSale(JsonObject order, String saleKey, OrderData orderData) throws Exception {
        return createSaleFrom(saleKey, sale -> {
            JsonObject detail = getRequiredObject(order, "order_detail");
            sale.setExternalCode(getRequiredString(detail, "order_id"));

            if ("pickup".equals(JsonUtils.getString(detail, "delivery_method"))) {
                sale.setTakeAway(true);
                sale.setDeliveryType(TransactionType.WITHDRAWAL.name());
            } else {
                sale.setAddress(parseAddress(getRequiredObject(detail, "delivery_information")));
                sale.setDeliveryType(TransactionType.DELIVERY.name());
            }

            JsonObject customer = getRequiredObject(order, "customer");
            String customerName = JsonUtils.getString(customer, "first_name");
            String lastName = JsonUtils.getString(customer, "last_name");
            if (!FormatUtils.isEmptyText(lastName)) customerName = FormatUtils.isEmptyText(customerName) ? lastName : customerName + " " + lastName;
            sale.setCustomer(buildCustomer(customerName, null, JsonUtils.getString(customer, "document_number"), JsonUtils.getString(customer, "phone_number")));

            sale.setSaleStart(FormatUtils.isoUtcToDateTime(getRequiredString(detail, "created_at")));
            sale.setSaleEnd(sale.getSaleStart());

            addItems(sale, getRequiredArray(detail, "items"), "name", "sku", "quantity", "unit_price_with_discount", null);
            applyPayment(detail, sale);
            applyAddress(sale, detail, "order_id");
        });
    }

    private Address parseAddress(JsonObject info) throws Exception {
        Address address = new Address();
        address.setType(ChargeType.SHIPPING.toString());
        address.setZipCode(JsonUtils.getString(info, "postal_code"));
        address.setStreet(JsonUtils.getString(info, "street_name"));
        address.setNumber(JsonUtils.getString(info, "street_number"));
        address.setDistrict(JsonUtils.getString(info, "neighborhood"));
        address.setCity(JsonUtils.getString(info, "city"));
        appendNote(address, JsonUtils.getString(info, "complement"));

        if (!address.isComplete())
            throw new IntegrationException("Pedido sem compatibilidade de endereço.");
        return address;
    }

    @Override
    void fillItem(Product product, JsonObject item, boolean isCombo) throws Exception {
        addSerialNumbers(product, JsonUtils.getString(item, "comments"));
        addAttributesAndAdditionals(product, JsonUtils.getJsonArray(item, "subitems"), "name", "sku", "unit_price_with_discount", "quantity", isCombo);
    }

    private void applyPayment(JsonObject detail, Sale sale) throws Exception {
        JsonObject totals = getRequiredObject(detail, "totals");
        BigDecimal total = readAmount(totals, "total_order");
        BigDecimal shipping = BigDecimal.ZERO;
        JsonObject charges = JsonUtils.getJsonObject(totals, "charges");
        if (!FormatUtils.isNull(charges)) shipping = readAmount(charges, "shipping");

        applyTotal(sale, shipping);
        sale.setDiscount(readAmount(totals, "total_other_discounts").doubleValue());
        sale.setTotalValue(total.doubleValue());

        if ("cash".equals(JsonUtils.getString(detail, "payment_method"))) {
            createMoneyPayment(sale, total.doubleValue());
        } else {
            createOnlinePayment(sale, total.doubleValue());
        }
    }

    @Override
    public Sale applyStatus(Sale sale, String status) {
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
        switch (status) {
            case "TAKEN":
                request(String.format(IntegrationConstants.RAPPI_ORDER_TAKE_PATH, sale.getExternalCode()), "PUT", "");
                break;
            case "READY_FOR_PICKUP":
                request(String.format(IntegrationConstants.RAPPI_ORDER_READY_PATH, sale.getExternalCode()), "POST", "");
                break;
            case "REJECTED":
                JSONObject body = new JSONObject();
                if (!FormatUtils.isNull(data)) body.put("reason", data.optString("justification"));
                request(String.format(IntegrationConstants.RAPPI_ORDER_REJECT_PATH, sale.getExternalCode()), "PUT", body.toString());
                break;
            default:
                throw new IntegrationException("Status inválido para integração " + getDisplayName());
        }
        return applyStatus(sale, status);
    }

    @Override
    public String getExtraInfo() {
        return "REJECTED";
    }

    @Override
    public boolean isIgnoredStatus(String status) {
        return Arrays.asList("REJECTED", "CANCELLED").contains(status);
    }

    @Override
    public boolean isActiveStatus(String status) {
        return "TAKEN".equals(status);
    }

    @Override
    public String getTrigger() {
        return "SENT";
    }

    @Override
    public List<String> getStatusSequence() {
        return Arrays.asList("SENT", "TAKEN", "READY_FOR_PICKUP", "REJECTED", "CANCELLED");
    }

    @Override
    public boolean isFinalized(String status) {
        return "READY_FOR_PICKUP".equals(status);
    }

    @Override
    public Map<String, OrderStatus2> getStatusConfigs() {
        return ImmutableMap.<String, OrderStatus2>builder()
                .put("SENT", OrderStatus2.PLACED)
                .put("TAKEN", OrderStatus2.CONFIRMED)
                .put("READY_FOR_PICKUP", OrderStatus2.CONCLUDED)
                .put("REJECTED", OrderStatus2.REJECTED)
                .put("CANCELLED", OrderStatus2.CANCELLED)
                .build();
    }

    public String request(String path, String method, String body) throws Exception {
        AtomicInteger responseCode = new AtomicInteger();
        int tries = 0;
        do {
            if (FormatUtils.isEmptyText(token)) onBeforeSync();
            Map<String, String> headers = new HashMap<>();
            headers.put("x-authorization", "bearer " + token);
            try {
                return sendRequest(getBaseUrl(IntegrationConstants.RAPPI_BASE_URL), path, method, body, headers, response -> response, response -> true, false, responseCode);
            } catch (Exception e) {
                // No response or an unauthorized one forces new credentials on the next attempt
                int code = responseCode.get();
                if (code != 0 && code != 401 && code != 403) throw e;
                token = null;
            }
        } while (++tries < 3);
        throw new Exception("Erro ao autenticar a integração " + getDisplayName());
    }
}
