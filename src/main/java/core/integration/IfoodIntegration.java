/*
 * Connects the point of sale to a food-ordering merchant API by polling its order events, turning
 * fetched orders into Sale records and pushing local status changes back as order actions.
 * fetchEvents authenticates if needed, polls and acknowledges events, keeps only known statuses,
 * sorts them by creation time and drops older driver-assignment events. It then publishes the
 * store's remote status. The base class fetches each order through fetchOrder and passes it to
 * createSale, which parses address, customer, items, totals and payments. Every remote call goes
 * through sendAuthenticated, which shares the static token, expiry and merchant list and refreshes
 * them through onBeforeSync.
 */
package core.integration;

import app.system.FormatUtils;
import app.system.JsonUtils;
import app.system.MessageSender;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import core.beerpass.net.Address;
import core.enums.ChargeType;
import core.enums.DeliveryPlatform;
import core.enums.EventType;
import core.enums.TransactionType;
import core.invoice.model.Customer;
import core.invoice.model.Payment;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import functional.Filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton; its static token, expiry, merchant list and last published status are shared by every
 * call made through the single instance.
 */
public class IfoodIntegration extends DeliveryIntegration {

    /**
     * Event origin set through setOrigin; getOrigin reads it with toString, so setOrigin must be
     * called first.
     */
    private EventType origem;

    private static IfoodIntegration uniqueInstance;

    /**
     * Full "Bearer ..." header value, rebuilt by onBeforeSync; a null value makes
     * sendAuthenticated and fetchRemoteSale re-authenticate before sending.
     */
    private static String authorizationHeader;

    /**
     * Epoch milliseconds after which the token counts as expired; sendAuthenticated sets it to 0
     * after an auth failure so the next attempt refreshes.
     */
    private static long tokenExpiredTime;

    /**
     * Merchant ids returned with the token, sent as the polling-merchants header and walked by
     * fetchRemoteSale when no code is given.
     */
    private static List<String> merchantIds;

    /**
     * Last store status JSON sent by publishStatus, kept so an unchanged status is not sent again.
     */
    private static JsonObject lastStatus;

    private IfoodIntegration(String nome, String chave) {
        super(nome, chave);
    }

    /**
     * Double-checked locking: only the first call builds the instance and starts it through
     * startIfEnabled, so the name and key passed on later calls are ignored.
     */
    public static IfoodIntegration getInstance(String nome, String chave) {
        if (uniqueInstance == null){
            synchronized (IfoodIntegration.class){
                if (uniqueInstance == null){
                    uniqueInstance = new IfoodIntegration(nome,chave);
                    uniqueInstance.startIfEnabled();
                }
            }
        }
        return uniqueInstance;
    }

    @Override
    protected long getIntervalMillis() {
        // Polling interval of 30 000 ms, which is 30 seconds between sync cycles.
        return 30000L;
    }

    @Override
    void onBeforeSync() throws Exception {
        // Replaces the shared merchant list, bearer header and expiry in one step from the auth
        // response; every authenticated request depends on these three fields.
        JSONObject json = requestAuthKeys();
        List<String> ids = new ArrayList<>();
        json.optJSONArray("merchant_ids").forEach(item -> ids.add(item.toString()));
        merchantIds = ids;

        authorizationHeader = String.format("Bearer %s", json.optString("access_token"));
        // Expiry is the request time plus expires_in seconds converted to ms; for example
        // REQUEST_DATE 1000 and expires_in 3600 give 3 601 000.
        tokenExpiredTime = json.optLong("REQUEST_DATE") + json.optLong("expires_in") * 1000;
    }

    @Override
    String getOrigin() {
        return origem.toString();
    }

    @Override
    public void setOrigin(EventType tipo) {
        origem = tipo;
    }

    @Override
    public List<OrderData> fetchEvents() throws Exception{
        // Authenticates up front when there is no header or no merchant list yet, so the polling
        // call has headers to send.
        if (FormatUtils.isEmptyText(authorizationHeader) || FormatUtils.isNull(merchantIds)){
            this.onBeforeSync();
        }
        final List<OrderData> datas = new ArrayList<>();
        // The filter passed here accepts a response only when its body has text.
        String body = sendAuthenticated("order/v1.0/events:polling", "GET", "", response ->
                !FormatUtils.isEmptyText(response));
        if (!FormatUtils.isEmptyText(body)){
            new JSONArray(body).forEach(eventItem -> {
                JSONObject event = (JSONObject) eventItem;
                OrderData data = new OrderData();

                // get throws on a missing key, while metadata is read with optString, so only the
                // note may be absent.
                data.setId(event.get("id").toString());
                data.setLabel(event.get("orderId").toString());
                data.setType(event.get("fullCode").toString());
                data.setExtra(event.get("createdAt").toString());
                data.setNote(event.optString("metadata"));
                // Reference is this integration's name, so later steps can tell which integration
                // produced the event.
                data.setReference(name);

                // Each event is acknowledged as soon as it is read, before the filters below, so
                // skipped events are acknowledged too; an acknowledgment failure is only printed
                // and does not stop the loop.
                try {
                    sendAuthenticated("order/v1.0/events/acknowledgment", "POST",
                            new JSONArray().put(new JSONObject().put("id", data.getId())).toString(), ret -> false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(data.getId() == null || data.getLabel() == null || data.getExtra() == null)
                    return;

                // Keeps only event codes listed in getStatusSequence; other codes are dropped
                // after acknowledgment.
                if (this.getStatusSequence().contains(data.getType()))
                    datas.add(data);
            });
        }

        Date now = new Date();
        // Sorts oldest first by createdAt; an empty or unparseable timestamp sorts as the current
        // time, so such events go to the end of the list.
        datas.sort(Comparator.comparing(data -> {
            if (FormatUtils.isNull(data) || FormatUtils.isEmptyText(data.getExtra())){
                return now;
            }
            Date date = FormatUtils.parseIsoSecondsUtc(data.getExtra());
            return FormatUtils.isNull((Object) date) ? now : date;
        }));
        // Remove eventos ASSIGN_DRIVER repetidos do mesmo pedido
        Iterator<OrderData> iterator = datas.iterator();
        // When two ASSIGN_DRIVER events of the same order are both present, each one that still
        // has another is removed, so only the last one in sorted order survives. For example with
        // A at 10:00 and B at 10:05, A is removed because B matches it, then B stays because A is
        // gone.
        while(iterator.hasNext()){
            OrderData item = iterator.next();
            boolean gotSimilar = datas.stream().anyMatch(reference -> !item.getId().equals(reference.getId())
                    && item.getLabel().equals(reference.getLabel())
                    && !this.isNotDriverAssignment(item) && !this.isNotDriverAssignment(reference));
            if (gotSimilar)
                iterator.remove();
        }

        try {
            // Each poll also checks and publishes store status for all merchants, passing a null
            // destination; a failure here is printed and the events are still returned.
            this.publishStatus(null, this.fetchRemoteSale((String) null));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return datas;
    }

    /**
     * True for every type other than ASSIGN_DRIVER; the de-duplication above applies only where
     * both events are driver assignments.
     */
    private boolean isNotDriverAssignment(OrderData data){
        return !Collections.singletonList("ASSIGN_DRIVER").contains(data.getType());
    }

    @Override
    protected boolean matchesSaleSource(Sale sale){
        // A sale belongs to this source when its logistic source is the IFOOD_V2 platform, which
        // createSale sets for orders delivered by the platform itself.
        return DeliveryPlatform.IFOOD_V2.name().equals(sale.getSourceLogistic());
    }

    @Override
    JsonObject fetchOrder(OrderData data){
        try {
            // Loads the full order by the event's orderId, kept in the label; any error is printed
            // and null is returned instead of thrown.
            return FormatUtils.parseJsonObject(sendRequest(String.format("order/v1.0/orders/%s",data.getLabel()),"GET",""));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Sale createSale(JsonObject orderJson, String orderString, OrderData orderData) throws Exception {
        // Looks up an existing sale by the order id, so a repeated event updates that sale instead
        // of creating a duplicate.
        Sale sale = this.saleStore.findByExternalCode(JsonUtils.getString(orderJson,"id"));
        if (!FormatUtils.isNull(sale) && !this.matchesSale(sale)){
            // For an existing sale that matchesSale rejects, a PLACED trigger confirms it through
            // applyStatusWithEmptyData; any other event type only updates local status and note.
            // The sale is then saved and returned.
            if (this.getTrigger().equals(orderData.getType())){
                this.applyStatusWithEmptyData(sale, "CONFIRMED");
            } else{
                sale = this.applyStatusAndNote(sale, orderData.getType(), orderData.getNote());
            }
            this.saleStore.saveSale(sale);
            return sale;
        }

        // New sale: the lambda fills the sale from the order JSON, and each required field that is
        // missing throws an IntegrationException whose bracketed tag names the field.
        return createSaleFrom(orderString, s -> {

            final String id = JsonUtils.getString(orderJson,"id");
            if (FormatUtils.isEmptyText(id))
                throw new IntegrationException("Pedido sem informação. [ID]");
            s.setExternalCode(id);

            final String orderType = JsonUtils.getString(orderJson,"orderType");
            if (FormatUtils.isEmptyText(orderType))
                throw new IntegrationException("Pedido sem informação. [ORDERTYPE]");
            // DELIVERY orders need a delivery block; any other order type is treated as
            // withdrawal.
            if("DELIVERY".equals(orderType)){
                final JsonObject delivery = JsonUtils.getJsonObject(orderJson,"delivery");
                if (FormatUtils.isNull(delivery))
                    throw new IntegrationException("Pedido sem informação. [DELIVERY]");

                // The pickup code becomes the external validation code.
                s.setExternalValidationCode(JsonUtils.getString(delivery,"pickupCode"));
                // Only orders delivered by the platform itself get its logistic source and
                // merchant id; matchesSaleSource later relies on this source value.
                if ("IFOOD".equals(JsonUtils.getString(delivery, "deliveredBy"))){
                    s.setSourceLogistic(DeliveryPlatform.IFOOD_V2.name());
                    final JsonObject merchant = JsonUtils.getJsonObject(orderJson, "merchant");
                    if (!FormatUtils.isNull(merchant)){
                        s.setLogisticMerchant(JsonUtils.getString(merchant,"id"));
                    }
                }

                Address entrega = parseDeliveryAddress(delivery);
                s.setAddress(entrega);
                s.setDeliveryType(TransactionType.DELIVERY.name());
            } else{
                // Every non-delivery order is take-away except INDOOR, which stores the table as
                // the sale's source code when one is given.
                s.setTakeAway(true);
                if ("INDOOR".equals(orderType)){
                    s.setTakeAway(false);
                    JsonObject indoor = JsonUtils.getJsonObject(orderJson, "indoor");
                    if (!FormatUtils.isNull(indoor)){
                        String table = JsonUtils.getString(indoor, "table");
                        if (!FormatUtils.isEmptyText(table)){
                            s.setSourceCode(table);
                        }
                    }
                }
                s.setDeliveryType(TransactionType.WITHDRAWAL.name());
            }

            final JsonObject customer = JsonUtils.getJsonObject(orderJson,"customer");
            if (FormatUtils.isNull(customer))
                throw new IntegrationException("Pedido sem informação. [CUSTOMER]");
            s.setCustomer(this.parseCustomer(customer));

            final String createdAt = JsonUtils.getString(orderJson,"createdAt");
            if (FormatUtils.isEmptyText(createdAt))
                throw new IntegrationException("Pedido sem informação. [CREATEDAT]");
            // Start and end are both set to the creation time, converted from ISO UTC to the local
            // date-time format.
            String formatDate = FormatUtils.formatDateTime(FormatUtils.parseIsoSecondsUtc(createdAt));
            s.setSaleStart(formatDate);
            s.setSaleEnd(s.getSaleStart());

            final String orderTiming = JsonUtils.getString(orderJson,"orderTiming");
            if (FormatUtils.isEmptyText(orderTiming))
                throw new IntegrationException("Pedido sem informação. [ORDERTIMING]");
            // Only SCHEDULED orders need a schedule block, and its start time becomes the delivery
            // date.
            if ("SCHEDULED".equals(orderTiming)){
                final JsonObject schedule = JsonUtils.getJsonObject(orderJson,"schedule");
                if (FormatUtils.isNull(schedule))
                    throw new IntegrationException("Pedido sem informação. [SCHEDULE]");

                final String dateTimeStart = JsonUtils.getString(schedule,"deliveryDateTimeStart");
                if (FormatUtils.isEmptyText(dateTimeStart))
                    throw new IntegrationException("Pedido sem informação. [SCHEDULE -> DELIVERYDATETIMESTART]");
                formatDate = FormatUtils.formatDateTime(FormatUtils.parseIsoSecondsUtc(dateTimeStart));
                s.setDeliveryDate(formatDate);
            }

            final JsonArray items = JsonUtils.getJsonArray(orderJson,"items");
            if (FormatUtils.isNull(items))
                throw new IntegrationException("Pedido sem informação. [ITEMS]");
            this.addItems(items, s);

            // Totals run after items and address; they need the logistic source set above, since
            // matchesSaleSource changes how fees and payments are split.
            parseTotals(orderJson, s);

            s.setObservation(JsonUtils.getString(orderJson,"extraInfo"));
            // The order's displayId field name is handed to applyAddress along with the sale and
            // order JSON.
            applyAddress(s, orderJson, "displayId");
        });

    }

    /**
     * Builds a shipping address from the delivery block; complement and reference are joined into
     * the note, and coordinates are optional.
     */
    private Address parseDeliveryAddress(JsonObject place) throws Exception {
        JsonObject deliveryAddress = JsonUtils.getJsonObject(place,"deliveryAddress");
        if (FormatUtils.isNull(deliveryAddress))
            throw new IntegrationException("Pedido sem informação. [DELIVERY -> DELIVERYADDRESS]");

        Address address = new Address();
        address.setType(ChargeType.SHIPPING.toString());
        address.setZipCode(JsonUtils.getString(deliveryAddress,"postalCode"));
        address.setStreet(JsonUtils.getString(deliveryAddress,"streetName"));
        address.setNumber(JsonUtils.getString(deliveryAddress,"streetNumber"));
        address.setDistrict(JsonUtils.getString(deliveryAddress,"neighborhood"));
        address.setCity(JsonUtils.getString(deliveryAddress,"city"));
        address.setState(JsonUtils.getString(deliveryAddress,"state"));
        JsonObject coordinates = JsonUtils.getJsonObject(deliveryAddress,"coordinates");
        if (!FormatUtils.isNull(coordinates)){
            address.setLatitude(JsonUtils.getString(coordinates,"latitude"));
            address.setLongitude(JsonUtils.getString(coordinates,"longitude"));
        }

        appendNote(address, JsonUtils.getString(deliveryAddress,"complement"), JsonUtils.getString(deliveryAddress,"reference"));

        // An address that isComplete rejects makes the whole order fail instead of saving a
        // partial address.
        if (!address.isComplete())
            throw new IntegrationException("Pedido sem compatibilidade de endereço.");

        return address;
    }

    /**
     * Customer is built from name, id and document number; phone number and localizer are stored
     * as digits only when a phone block exists.
     */
    private Customer parseCustomer(JsonObject customerinfo){
        Customer customer = buildCustomer(JsonUtils.getString(customerinfo, "name"),
                JsonUtils.getString(customerinfo, "id"),
                JsonUtils.getString(customerinfo, "documentNumber"),
                (String) null);

        JsonObject phone = JsonUtils.getJsonObject(customerinfo,"phone");
        if (!FormatUtils.isNull(phone)){
            customer.setPhone(FormatUtils.digitsOnly(JsonUtils.getString(phone,"number")));
            customer.setPhoneLocalizer(FormatUtils.digitsOnly(JsonUtils.getString(phone,"localizer")));
        }
        return customer;
    }

    /**
     * Starts from empty product and combo lists, then hands the field names of this payload to the
     * shared item parser.
     */
    private void addItems(JsonArray items, Sale s) throws Exception {
        s.setProducts(new ArrayList<>());
        s.setCombos(new ArrayList<>());
        addItems(s, items, "name", "externalCode", "quantity", "price", "totalPrice");
    }

    @Override
    void fillItem(Product product, JsonObject item, boolean isGrouped)throws Exception {
        // Each item's observations go to addSerialNumbers, and its options are parsed as
        // attributes and additionals with the same field names.
        addSerialNumbers(product, JsonUtils.getString(item,"observations"));
        addAttributesAndAdditionals(product,JsonUtils.getJsonArray(item,"options"),"name",
                "externalCode", "price","quantity", isGrouped);
    }

    @Override
    protected String getCardProviderName() {
        return "IFOOD";
    }

    /**
     * Turns the order totals, discounts, fees and payments into sale values and payment records.
     * Discounts are split by who sponsors them, the platform's share becomes a voucher payment,
     * and the part of shipping and fees kept by the platform is taken off the payments.
     */
    private void parseTotals(JsonObject orderJson, Sale s) throws Exception {
        JsonObject jTotal = JsonUtils.getJsonObject(orderJson,"total");
        if (FormatUtils.isNull(jTotal))
            throw new IntegrationException("Pedido sem informação. [TOTAL]");

        BigDecimal ifoodPart = BigDecimal.ZERO;
        BigDecimal storePart = BigDecimal.ZERO;
        BigDecimal storeDeliveryPart = BigDecimal.ZERO;
        // Splits each benefit's sponsorship values: merchant parts on the delivery fee go to
        // storeDeliveryPart, other merchant parts to storePart, and platform or external parts to
        // ifoodPart. Names outside these three are ignored.
        JsonArray benefits = JsonUtils.getJsonArray(orderJson,"benefits");
        if (!FormatUtils.isNull(benefits)){
            for (JsonElement bnft : benefits) {
                JsonObject benefit = bnft.getAsJsonObject();
                JsonArray sponsorshipValues = JsonUtils.getJsonArray(benefit,"sponsorshipValues");
                if (FormatUtils.isNull(sponsorshipValues))
                    continue;
                String target = JsonUtils.getString(benefit, "target");
                for (JsonElement element : sponsorshipValues) {
                    JsonObject sponsor = element.getAsJsonObject();
                    String partName = JsonUtils.getString(sponsor,"name");
                    BigDecimal part = FormatUtils.parseDecimalOrZero(JsonUtils.getString(sponsor,"value"));
                    if ("MERCHANT".equals(partName)) {
                        if ("DELIVERY_FEE".equals(target))
                            storeDeliveryPart = storeDeliveryPart.add(part);
                        else
                            storePart = storePart.add(part);
                    } else if ("IFOOD".equals(partName) || "EXTERNAL".equals(partName))
                        ifoodPart = ifoodPart.add(part);
                }
            }
        }

        BigDecimal totalParts = BigDecimal.ZERO;
        String aux = JsonUtils.getString(jTotal,"benefits");
        if (!FormatUtils.isEmptyText(aux))
            totalParts = totalParts.add(FormatUtils.parseDecimalOrZero(aux));

        // When the delivery fee is not charged and the platform delivers, the merchant's delivery
        // subsidy is left out of the check. Otherwise it is folded into the store discount and
        // zeroed. For example with total benefits 15, ifood 5, merchant items 7 and merchant
        // delivery 3: the first case checks 12 against 5+7, the second checks 15 against 5+10.
        if (!loadConfig().isDeliveryFeeCharged() && matchesSaleSource(s))
            totalParts = totalParts.subtract(storeDeliveryPart);
        else{
            storePart = storePart.add(storeDeliveryPart);
            storeDeliveryPart = BigDecimal.ZERO;
        }

        // The sponsor split must add up to total.benefits, compared through
        // FormatUtils.isEqualDecimal; any mismatch rejects the order.
        if (!FormatUtils.isEqualDecimal(totalParts, ifoodPart.add(storePart)))
            throw new IntegrationException("Erro na conversão de benefits. [BENEFITS]");

        BigDecimal chargedSum = BigDecimal.ZERO;
        BigDecimal incomeSum = BigDecimal.ZERO;
        BigDecimal storeShipping = BigDecimal.ZERO;
        aux = JsonUtils.getString(jTotal,"subTotal");
        if (!FormatUtils.isEmptyText(aux))
            chargedSum = chargedSum.add(FormatUtils.parseDecimalOrZero(aux));
        aux = JsonUtils.getString(jTotal,"deliveryFee");
        if (!FormatUtils.isEmptyText(aux)){
            // Shipping is the delivery fee minus the merchant delivery subsidy; this is zero in
            // the folded case above, so there shipping is the full fee.
            BigDecimal shipping = FormatUtils.parseDecimalOrZero(aux).subtract(storeDeliveryPart);
            // If the platform keeps the shipping, it goes to storeShipping, which is later taken
            // off the payments; otherwise it counts as freight income on the sale.
            if (!loadConfig().isDeliveryFeeCharged() && matchesSaleSource(s))
                storeShipping = storeShipping.add(shipping);
            else{
                incomeSum = incomeSum.add(shipping);
                storeShipping = storeShipping.add(storeDeliveryPart);
            }
        }

        JsonObject payments = JsonUtils.getJsonObject(orderJson,"payments");
        if (FormatUtils.isNull(payments))
            throw new IntegrationException("Pedido sem informação. [PAYMENTS]");
        JsonArray methods = JsonUtils.getJsonArray(payments,"methods");
        if (FormatUtils.isNull(methods))
            throw new IntegrationException("Pedido sem informação. [PAYMENTS -> METHODS]");

        // Set to 1 when any payment method is not prepaid; it is used only in the fee handling
        // below.
        int offline = 0;
        for (JsonElement jPayment : methods) {
            if (!JsonUtils.getBoolean(jPayment.getAsJsonObject(), "prepaid"))
                offline = 1;
        }

        BigDecimal fees = FormatUtils.parseDecimalOrZero(JsonUtils.getString(jTotal,"additionalFees"));
        // Additional fees are split only when nonzero, the delivery fee is not charged, and either
        // the platform delivers or every payment is prepaid; otherwise the whole amount stays as
        // the sale's tax value.
        if (!FormatUtils.isZeroDecimal(fees) && !loadConfig().isDeliveryFeeCharged()){
            if (matchesSaleSource(s) || offline == 0){
                JsonArray jFees = JsonUtils.getJsonArray(orderJson,"additionalFees");
                if (!FormatUtils.isNull(jFees)){
                    for (JsonElement function : jFees) {
                        JsonObject fee = function.getAsJsonObject();
                        String name = JsonUtils.getString(fee,"type");
                        BigDecimal value = FormatUtils.parseDecimalOrZero(JsonUtils.getString(fee,"value"));
                        // Fees whose type contains SMALL_ORDER_FEE move wholly from the tax value
                        // into storeShipping.
                        if (!FormatUtils.isEmptyText(name) && name.contains("SMALL_ORDER_FEE")) {
                            fees = fees.subtract(value);
                            storeShipping = storeShipping.add(value);
                        } else{
                            JsonArray liabilities = JsonUtils.getJsonArray(fee,"liabilities");
                            if (FormatUtils.isNull(liabilities))
                                continue;
                            for (JsonElement liabilitiesVO : liabilities) {
                                JsonObject liability = liabilitiesVO.getAsJsonObject();
                                String partName = JsonUtils.getString(liability,"name");
                                BigDecimal part = FormatUtils.parseDecimalOrZero(JsonUtils.getString(liability,"percentage"));
                                if ("IFOOD".equals(partName) || "EXTERNAL".equals(partName)){
                                    // For other fees, the percentage carried by platform or
                                    // external liabilities is turned into an amount of the fee
                                    // value, moved out of fees and into storeShipping.
                                    part = FormatUtils.percentOf(value, part);
                                    fees = fees.subtract(part);
                                    storeShipping = storeShipping.add(part);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Total
        s.setTotalValue(chargedSum.add(incomeSum).add(fees).subtract(storePart).doubleValue());

        // Descontos
        s.setDiscount(storePart.doubleValue());

        // Frete
        applyTotal(s, incomeSum);

        // taxa/tributo
        if (!FormatUtils.isZeroDecimal(fees))
            s.setTaxValue(FormatUtils.roundToCents(fees).doubleValue());

        // Voucher Ifood
        if (!FormatUtils.isZeroDecimal(ifoodPart)){
            // The platform-sponsored discount becomes an online payment labelled as a platform
            // voucher, so the amounts still balance once the store discount is subtracted.
            Payment pay = createNamedOnlinePayment(s, "VOUCHER", ifoodPart.doubleValue());
            pay.setPaymentMethod("VOUCHER IFOOD");
        }

        // Cash amounts and change-for amounts are summed over all methods and recorded once after
        // the loop.
        BigDecimal trocoSum = BigDecimal.ZERO;
        BigDecimal moneySum = BigDecimal.ZERO;
        // Second pass over methods checks the required fields of each one, which the prepaid scan
        // above did not.
        for (JsonElement jPayment : methods) {
            JsonObject payment = jPayment.getAsJsonObject();
            if (FormatUtils.isEmptyText(JsonUtils.getString(payment, "type")))
                throw new IntegrationException("Pedido sem informação. [PAYMENTS -> METHODS -> TYPE]");
            String method = JsonUtils.getString(payment, "method");
            if (FormatUtils.isEmptyText(method))
                throw new IntegrationException("Pedido sem informação. [PAYMENTS -> METHODS -> METHOD]");
            aux = JsonUtils.getString(payment, "value");
            if (FormatUtils.isEmptyText(aux))
                throw new IntegrationException("Pedido sem informação. [PAYMENTS -> METHODS -> VALUE]");
            Boolean prepaid = JsonUtils.getBooleanOrNull(payment, "prepaid");
            if (FormatUtils.isNull(prepaid))
                throw new IntegrationException("Pedido sem informação. [PAYMENTS -> METHODS -> PREPAID]");

            BigDecimal value = FormatUtils.parseDecimalOrZero(aux);

            // Abate dos pagamentos a parte do frete que fica com a loja
            if (!FormatUtils.isZeroDecimal(storeShipping)){
                // storeShipping is taken from the payments in order until used up. For example,
                // with 8 to deduct, a payment of 5 becomes 0 and leaves 3. A following payment of
                // 20 becomes 17 and leaves 0.
                BigDecimal ifoodCharged = value.subtract(storeShipping);
                if (FormatUtils.isNegativeDecimal(ifoodCharged))
                    ifoodCharged = BigDecimal.ZERO;
                storeShipping = storeShipping.subtract(value.subtract(ifoodCharged));
                value = ifoodCharged;
            }

            // Payments reduced to zero by the deduction, or sent as zero, create no record.
            if(FormatUtils.isZeroDecimal(value))
                continue;

            // The card brand is read when a card block exists and is later attached to non-cash
            // offline payments.
            String flag = null;
            JsonObject card = JsonUtils.getJsonObject(payment,"card");
            if (!FormatUtils.isNull(card))
                flag = JsonUtils.getString(card,"brand");

            // Prepaid payments, and every payment of a platform-delivered order, become online
            // payments that carry the transaction's authorization code and acquirer document when
            // present.
            if(prepaid || this.matchesSaleSource(s)){
                Payment pay = createOnlinePayment(s, value.doubleValue());

                JsonObject transaction = JsonUtils.getJsonObject(payment,"transaction");
                if (!FormatUtils.isNull(transaction)){
                    pay.setNfceCardCaut(JsonUtils.getString(transaction,"authorizationCode"));
                    pay.setNfceCardCnpj(JsonUtils.getString(transaction,"acquirerDocument"));
                }
            } else{
                if("CASH".equals(method)){
                    moneySum = moneySum.add(value);
                    JsonObject cash = JsonUtils.getJsonObject(payment,"cash");
                    if (FormatUtils.isNull(cash))
                        continue;
                    // A cash method with no cash block still counts toward moneySum, but adds no
                    // change.
                    aux = JsonUtils.getString(cash,"changeFor");
                    if (!FormatUtils.isEmptyText(aux))
                        trocoSum = trocoSum.add(FormatUtils.parseDecimalOrZero(aux));
                } else{
                    // A brand equal to the method name is cleared so it is not stored as a card
                    // brand; known method codes are then turned into local labels, and unknown
                    // codes are kept as they are.
                    if(method.equals(flag))
                        flag = null;
                    switch (method){
                        case "MEAL_VOUCHER":
                            method = "Vale Refeição";
                            break;
                        case "DEBIT":
                            method = "Débito";
                            break;
                        case "CREDIT":
                            method = "Crédito";
                            break;
                        case "FOOD_VOUCHER":
                            method = "Voucher Ifood";
                            break;
                        default: break;
                    }
                    createCreditPayment(s, method, value.doubleValue()).setCardBrand(flag);
                }
            }
        }

        // All cash methods are merged into a single money payment.
        if (!FormatUtils.isZeroDecimal(moneySum))
            createMoneyPayment(s, moneySum.doubleValue());

        // The summed change-for amount is stored as plain text on the sale.
        if (!FormatUtils.isZeroDecimal(trocoSum))
            s.setExchangeFor(trocoSum.toPlainString());

    }

    /**
     * Fills carrier name, phone and photo from driver JSON; a null block leaves the sale
     * unchanged, and the phone loses its "+55" prefix before non-digits are stripped.
     */
    private void parseDriver(Sale s, JsonObject delivery){
        if (FormatUtils.isNull(delivery))
            return;
        s.setCarrierName(JsonUtils.getString(delivery,"workerName"));
        String phone = JsonUtils.getString(delivery,"workerPhone");
        if (!FormatUtils.isEmptyText(phone))
            s.setCarrierPhone(FormatUtils.digitsOnly(phone.replace("+55","")));
        s.setCarrierPhoto(JsonUtils.getString(delivery,"workerPhotoUrl"));
    }

    @Override
    public Sale applyStatus(Sale sale, String statusEnum) {
        return this.applyStatusAndNote(sale, statusEnum, (String) null);
    }

    /**
     * Maps a remote status to a local status id: "2" for delivered or concluded, "3" for the
     * cancellations and "1" for every other code.
     */
    @Override
    public Sale applyStatusAndNote(Sale s, String statusEnum, String data) {
        String statusId = null;
        switch (statusEnum){
            default:
                statusId = "1";
                break;
            case "CONCLUDED":
            case "DELIVERED":
                statusId = "2";
                break;
            case "CANCELLED":
            case "CONSUMER_CANCELLATION_ACCEPTED":
                statusId = "3";
                break;
            case "ASSIGN_DRIVER":
                // ASSIGN_DRIVER only copies the driver fields from the event note and leaves
                // statusId null, so the check below returns without changing any status.
                this.parseDriver(s,FormatUtils.parseJsonObject(data));
                break;
            // A denied consumer cancellation leaves the sale untouched.
            case "CONSUMER_CANCELLATION_DENIED":
                return s;
        }
        if(FormatUtils.isEmptyText(statusId))
            return s;

        // Sales that matchesSale accepts get the source status and id. Sales whose logistic source
        // equals this integration's name only get the logistic status.
        if(this.matchesSale(s)){
            s.setSourceStatus(statusEnum);
            s.setStatusId(statusId);
        } else if(name.equals(s.getSourceLogistic())){
            s.setLogisticStatus(statusEnum);
        }
        return s;
    }

    /**
     * Pushes a local status change to the remote order by posting to the endpoint for that status,
     * then applies the same status locally through applyStatus.
     */
    @Override
    public Sale applyStatusWithData(Sale sale, String statusEnum, JSONObject data) throws Exception {
        String link;
        JSONObject body = new JSONObject();
        // While a consumer cancellation request is pending, moving to any status other than
        // CANCELLED or a denial first sends a denial through a recursive call.
        if("CONSUMER_CANCELLATION_REQUESTED".equals(sale.getSourceStatus()) && !"CANCELLED".equals(statusEnum)
                && !"CONSUMER_CANCELLATION_DENIED".equals(statusEnum))
            applyStatusWithData(sale, "CONSUMER_CANCELLATION_DENIED", data);
        // Each supported status maps to one order endpoint; DELIVERED has no endpoint and is only
        // applied locally, and any other status throws.
        switch (statusEnum){
            case "CONFIRMED":
                link = "order/v1.0/orders/%s/confirm";
                break;
            case "PREPARATION_STARTED":
                link = "order/v1.0/orders/%s/startPreparation";
                break;
            case "READY_TO_PICKUP":
                link = "order/v1.0/orders/%s/readyToPickup";
                break;
            case "DISPATCHED":
                link = "order/v1.0/orders/%s/dispatch";
                break;
            case "CANCELLED":
                // Cancellation sends the justification as details when present, and the
                // source_code value or "509" as the cancellation code.
                if (data.has("justification")  && !data.isNull("justification")){
                    body.put("details", data.getString("justification"));
                }
                body.put("cancellationCode", data.optString("source_code","509"));
                link = "order/v1.0/orders/%s/requestCancellation";
                // A cancel while a consumer request is pending accepts that request instead of
                // opening a new one.
                if("CONSUMER_CANCELLATION_REQUESTED".equals(sale.getSourceStatus()))
                    link = "order/v1.0/orders/%s/acceptCancellation";
                break;
            case "CONSUMER_CANCELLATION_ACCEPTED":
                link = "order/v1.0/orders/%s/acceptCancellation";
                break;
            case "CONSUMER_CANCELLATION_DENIED": {
                link = "order/v1.0/orders/%s/denyCancellation";
                break;
            }
            case "DELIVERED":{
                link = null;
                break;
            }
            default:
                throw new IntegrationException("Status inválido para integração Ifood.");
        }
        // The path uses the order's external code for sales that matchesSale accepts; otherwise it
        // uses the sale's logistic id.
        if(!FormatUtils.isEmptyText(link))
            sendRequest(String.format(link, this.matchesSale(sale) ? sale.getExternalCode() : sale.getLogisticId()),"POST", body.toString());
        return this.applyStatus(sale, statusEnum);
    }

    /**
     * The extra info value is the CANCELLED status code.
     */
    @Override
    public String getExtraInfo() {
        return "CANCELLED";
    }

    /**
     * Only CANCELLED counts as ignored.
     */
    @Override
    public boolean isIgnoredStatus(String statusEnumName) {
        return "CANCELLED".equals(statusEnumName);
    }

    /**
     * Only CONFIRMED counts as active.
     */
    @Override
    public boolean isActiveStatus(String statusEnumName) {
        return "CONFIRMED".equals(statusEnumName);
    }

    /**
     * PLACED is the event that triggers order intake; createSale compares against it to confirm a
     * sale that already exists.
     */
    @Override
    public String getTrigger() {
        return "PLACED";
    }

    /**
     * Whitelist of event codes kept by fetchEvents; codes not listed here are acknowledged but
     * dropped.
     */
    @Override
    public List<String> getStatusSequence() {
        return Arrays.asList("PLACED","CONFIRMED", "PREPARATION_STARTED", "READY_TO_PICKUP", "DISPATCHED", "ASSIGN_DRIVER","DELIVERED",
                "CONCLUDED","CONSUMER_CANCELLATION_ACCEPTED","CONSUMER_CANCELLATION_DENIED","CANCELLED");
    }

    /**
     * Only CANCELLED and CONCLUDED are final; DELIVERED is not.
     */
    @Override
    public boolean isFinalized(String statusEnum) {
        return Arrays.asList("CANCELLED","CONCLUDED").contains(statusEnum);
    }

    /**
     * Driver assignment and consumer-cancellation answers have no local lifecycle step and map to
     * UNDEFINED.
     */
    @Override
    public Map<String, OrderStatus2> getStatusConfigs() {
        return ImmutableMap.<String,OrderStatus2>builder()
                .put("PLACED", OrderStatus2.PLACED)
                .put("CONFIRMED", OrderStatus2.CONFIRMED)
                .put("PREPARATION_STARTED", OrderStatus2.PREPARATION_STARTED)
                .put("READY_TO_PICKUP", OrderStatus2.READY)
                .put("ASSIGN_DRIVER", OrderStatus2.UNDEFINED)
                .put("DISPATCHED", OrderStatus2.DISPATCHED)
                .put("DELIVERED", OrderStatus2.DELIVERED)
                .put("CONCLUDED", OrderStatus2.CONCLUDED)
                .put("CONSUMER_CANCELLATION_ACCEPTED", OrderStatus2.UNDEFINED)
                .put("CONSUMER_CANCELLATION_DENIED", OrderStatus2.UNDEFINED)
                .put("CANCELLED", OrderStatus2.CANCELLED).build();
    }

    /**
     * Despite the name, returns the remote store status of a merchant, or of the merchant list
     * when no code is given.
     */
    @Override
    public StoreInfo fetchRemoteSale(String externalCode) throws Exception {
        if (merchantIds == null || authorizationHeader == null){
            this.onBeforeSync();
        }
        // With no code, each merchant is checked in turn and the first OFFLINE one is returned; if
        // none is offline, the last merchant's result is returned. An empty merchant list falls
        // through to the exception at the end.
        if (FormatUtils.isEmptyText(externalCode)){
            StoreInfo lastStore = null;
            for (String id : merchantIds) {
                lastStore = this.fetchRemoteSale(id);
                if (IntegrationStatus.OFFLINE.name().equals(lastStore.getStatus()))
                    return lastStore;
            }
            if (!FormatUtils.isNull(lastStore))
                return lastStore;
        } else{
            JSONArray ret = null;
            try{
                // A failed status request is only printed; ret stays null and the method ends in
                // the exception below.
                ret = new JSONArray(this.sendAuthenticated(String.format("merchant/v1.0/merchants/%s/status",externalCode),"GET","",o -> false));
            } catch (Exception e){
                e.printStackTrace();
            }

            if (!FormatUtils.isNull(ret)){
                StoreInfo remoteStore = new StoreInfo();
                remoteStore.setUniqueId(externalCode);
                remoteStore.setSource(name);
                remoteStore.setExternalCode(externalCode);
                // OK and WARNING entries are skipped. The first other entry marks the store
                // OFFLINE, and when it has a message that entry's details are returned.
                for (Object o : ret) {
                    if (FormatUtils.isNull(o))
                        continue;
                    JSONObject status = (JSONObject) o;
                    String code = status.optString("state");
                    if ("OK".equals(code) || "WARNING".equals(code))
                        continue;
                    remoteStore.setStatus(IntegrationStatus.OFFLINE.name());
                    JSONObject json = status.optJSONObject("message");
                    if (FormatUtils.isNull(json))
                        continue;
                    // Details start as the message title, and an alert is raised only when that
                    // title has text.
                    remoteStore.setDetails(json.optString("title").trim());
                    remoteStore.setAlert(!FormatUtils.isEmptyText(remoteStore.getDetails()));
                    String aux = json.optString("subtitle").trim();
                    if (FormatUtils.isEmptyText(aux))
                        return remoteStore;
                    // A subtitle is appended after ". ", then the subtitle of each validation
                    // whose message title equals that subtitle is appended after " - ". For
                    // example "Closed. Hours - Outside opening hours".
                    remoteStore.setDetails(FormatUtils.isEmptyText(remoteStore.getDetails()) ? aux : remoteStore.getDetails() + ". " + aux);
                    JSONArray validations = JsonUtils.getJSONArray(status,"validations");
                    if (FormatUtils.isNull(validations))
                        return remoteStore;
                    validations.forEach(item -> {
                        JSONObject obj = JsonUtils.getJSONObject((JSONObject) item,"message");
                        if (FormatUtils.isNull(obj))
                            return;
                        if(!aux.equals(obj.optString("title").trim()))
                            return;
                        String msg = obj.optString("subtitle").trim();
                        if(!FormatUtils.isEmptyText(msg)){
                            remoteStore.setDetails(remoteStore.getDetails() + " - " + msg);
                        }
                    });
                    return remoteStore;
                }
                // Reached when the loop finishes without returning.
                remoteStore.setStatus(IntegrationStatus.ONLINE.name());
                return remoteStore;
            }
        }

        // Reached when no status could be read; the message uses the integration key.
        throw new Exception("Erro ao buscar informações do estabelecimento na integração " + key);
    }

    /**
     * Reads the store status and publishes it to the given destination before returning it.
     */
    @Override
    public StoreInfo fetchStatus(String destination, String externalCode) throws Exception {
        StoreInfo store = this.fetchRemoteSale(externalCode);
        this.publishStatus(destination, store);

        return store;
    }

    /**
     * Sends the status as a PDV_UPDATE_SOURCE message only when its JSON differs from the last one
     * sent; the static lastStatus makes repeated identical polls silent.
     */
    private void publishStatus(String destination, StoreInfo info){
        JsonObject current = FormatUtils.parseJsonObject(info.toJson());
        if (!FormatUtils.isNull(current) && !current.equals(lastStatus)){
            lastStatus = current;
            MessageSender.sendDeliveryTo(destination, EventType.PDV_UPDATE_SOURCE.name(), current, name, null);
        }
    }

    /**
     * Store status cannot be changed from here; this always throws.
     */
    @Override
    public void setIntegrationStatus(String externalCode, IntegrationStatus status) throws Exception {
        throw new Exception("Não é possível alterar o status da integração " + key);
    }

    /**
     * PLACED is the only extra status.
     */
    @Override
    public List<String> getExtraStatuses() {
        return Collections.singletonList("PLACED");
    }

    /**
     * Sends a request with the bearer token and merchant header, making up to 3 attempts. A status
     * of 0, 401 or 403 zeroes the expiry so the next attempt re-authenticates through
     * onBeforeSync. Any other status returns the response or rethrows the request's exception, and
     * after 3 auth failures it throws.
     */
    public String sendAuthenticated(String partialUrl, String method, String requestBody, Filter<String, Boolean> returnState) throws Exception {
        AtomicInteger status = new AtomicInteger();

        int count = 0;
        do {
            // Refreshes when there is no token yet or the expiry time has passed, including after
            // a previous attempt zeroed it.
            if (authorizationHeader == null || new Date().getTime() > tokenExpiredTime){
                this.onBeforeSync();
            }

            Map<String, String> properties = new HashMap<>();
            properties.put("Authorization", authorizationHeader);
            // Merchant ids are joined with commas, so onBeforeSync must have filled the list
            // before this point.
            properties.put("x-polling-merchants", String.join(",", merchantIds));

            Exception lastException = null;
            String response = null;
            try {
                // The status holder is filled by the base sendRequest and read right after,
                // whether or not the call threw.
                response = sendRequest("https://merchant-api.ifood.com.br/", partialUrl, method, requestBody, properties,
                        s -> s, returnState, false, status);
            } catch (Exception e){
                lastException = e;
            }

            // Sem resposta ou acesso negado: força a renovação do token e tenta de novo
            int httpStatus = status.get();
            if (httpStatus == 0 || httpStatus == 401 || httpStatus == 403){
                tokenExpiredTime = 0;
            } else{
                if(!FormatUtils.isNull(lastException))
                    throw lastException;
                return response;
            }
            count++;
        } while (count < 3);

        throw new Exception("Erro ao autenticar a integração " + key);
    }

    /**
     * Authenticated request whose filter accepts every response.
     */
    public String sendRequest(String partialUrl, String method, String requestBody) throws Exception {
        return this.sendAuthenticated(partialUrl, method, requestBody, response -> true);
    }

}
