/*
 * Holds one order as a JSON-mapped model whose order sheets carry products and combos, and
 * computes its money figures from them with BigDecimal. getItems and getGroups gather the active
 * products and combos of non-canceled sheets; the gross, fee-bearing, tax, discount and final
 * totals are all built on them, with the tax percent read from the session settings on each call.
 * updateFromJson applies a partial update, moving payments into the history with audit data, and
 * then re-validates. open, cancel and markNoSale set the lifecycle state, and the getters at the
 * end only forward to these computations.
 */
package core.order;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import core.annotations.ExportedField;
import core.annotations.ReadOnlyField;
import core.data.mongo.AppSessionDao;
import core.enums.CashRegisterStatus;
import core.invoice.model.Combo;
import core.invoice.model.Customer;
import core.invoice.model.Payment;
import core.invoice.model.Product;
import core.json.CustomerServiceSerializer;
import core.model.JsonModel;

import exceptions.ApiException;
import exceptions.NotFoundException;

import app.system.FormatUtils;
import app.system.MessageSender;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lombok generates the accessors, except where a field turns them off or the class writes its own:
 * uniqueId has no generated getter, code has no generated setter, and the list getters below
 * create empty lists when the field is null.
 */
@Getter
@Setter
@NoArgsConstructor
public class Order implements JsonModel<Order> {

    @SerializedName("id_web")
    private String webId;

    @SerializedName("sale")
    private String sale;

    /**
     * No Lombok getter, so this is read through getKey and getId.
     */
    @ReadOnlyField
    @Getter(AccessLevel.NONE)
    @ExportedField
    @SerializedName("unique_id")
    private String uniqueId;

    @ExportedField
    @SerializedName("app_id")
    private Integer appId;

    @ExportedField
    @SerializedName("app_name")
    private String appName;

    @ExportedField
    @SerializedName("app_type")
    private String appType;

    /**
     * No Lombok setter, so writes from outside go through setCode, which also keeps normalizeCode
     * in step.
     */
    @ReadOnlyField
    @Setter(value = AccessLevel.NONE)
    @ExportedField
    @SerializedName("code")
    private String code;

    @ReadOnlyField
    @ExportedField
    @SerializedName("normalize_code")
    private String normalizeCode;

    @ExportedField
    @SerializedName("user_id")
    private Integer userId;

    @ExportedField
    @SerializedName("customer_id")
    private String customerId;

    @ExportedField
    @SerializedName("customer")
    private Customer customer;

    @ExportedField
    @SerializedName("table_id")
    private Integer tableId;

    @ExportedField
    @SerializedName("table_name")
    private String tableName;

    @ExportedField
    @SerializedName("seller_id")
    private Integer sellerId;

    @ReadOnlyField
    @ExportedField
    @SerializedName("seller_name")
    private String sellerName;

    @ExportedField
    @SerializedName("seller_cancel_id")
    private Integer sellerCancelId;

    @ExportedField
    @SerializedName("justification_cancel")
    private String justificationCancel;

    @ExportedField
    @SerializedName("seller_close_id")
    private Integer sellerCloseId;

    @ReadOnlyField
    @ExportedField
    @SerializedName("seller_close_name")
    private String sellerCloseName;

    @ExportedField
    @SerializedName("app_close_id")
    private Integer appCloseId;

    @ExportedField
    @SerializedName("seller_reopen_id")
    private Integer sellerReopenId;

    @ExportedField
    @SerializedName("app_reopen_id")
    private Integer appReopenId;

    @ExportedField
    @SerializedName("seller_transfer_id")
    private Integer sellerTransferId;

    @ExportedField
    @SerializedName("seller_transfer_name")
    private String sellerTransferName;

    @ExportedField
    @SerializedName("source_transfer_id")
    private Integer sourceTransferId;

    @ExportedField
    @SerializedName("source_transfer_name")
    private String sourceTransferName;

    /**
     * isOpen, isClosed and isCanceled call equals on this value, so they throw
     * NullPointerException while it is null; open, cancel and updateFromJson are what set it.
     */
    @ReadOnlyField
    @ExportedField
    @SerializedName("status_id")
    private Integer statusId;

    @ExportedField
    @SerializedName("num_people")
    private Integer numPeople;

    @ExportedField
    @SerializedName("group_id")
    private String groupId;

    @ReadOnlyField
    @ExportedField
    @SerializedName("requests")
    private List<OrderSheet> requests;

    /**
     * Written by applyDiscount as the sum of non-canceled sheets minus any discount. getTotalValue
     * does not read it.
     */
    @ExportedField
    @SerializedName("total")
    private double total;

    @ExportedField
    @SerializedName("no_sale")
    private boolean noSale;

    @ExportedField
    @SerializedName("is_unique")
    private boolean isUnique;

    @ExportedField
    @SerializedName("pos_status_reserve_id")
    private String posStatusReserveId;

    @ExportedField
    @SerializedName("connection_reserve_id")
    private String connectionReserveId;

    @ReadOnlyField
    @ExportedField
    @SerializedName("payments")
    private List<Payment> payments;

    @ExportedField
    @SerializedName("payment_history")
    private List<Payment> paymentHistory;

    @ReadOnlyField
    @ExportedField
    @SerializedName("discount")
    private Double discount;

    @ExportedField
    @SerializedName("discount_percentage")
    private Double discountPercentage;

    @ExportedField
    @SerializedName("source_tap")
    private String sourceTap;

    @ExportedField
    @SerializedName("created_at")
    private String createdAt;

    @ExportedField
    @SerializedName("updated_at")
    private String updatedAt;

    @ExportedField
    @SerializedName("last_order_at")
    private String lastOrderAt;

    @ExportedField
    @SerializedName("transferred_at")
    private String transferredAt;

    @Override
    public String getKey() {
        return uniqueId;
    }

    /**
     * Numeric codes are stored without leading zeros: "007" parses to 7 and is kept as "7".
     * Non-numeric text, and null (parseLong rejects it with NumberFormatException), is kept as
     * given. Either way normalizeCode is then recomputed.
     */
    public void setCode(String value) {
        try {
            code = String.valueOf(Long.parseLong(value));
        } catch (NumberFormatException ignored) {
            code = value;
        }

        setNormalizeCode(code);
    }

    /**
     * Replaces the Lombok setter, so normalizeCode is always derived from the argument through
     * normalizeKey rather than stored verbatim.
     */
    public void setNormalizeCode(String code) {
        normalizeCode = FormatUtils.normalizeKey(code);
    }

    public String getCustomerId() {
        // An explicit customerId wins; the embedded customer's id is used only when the field is
        // null.
        return customerId == null && getCustomer() != null ? getCustomer().getId() : customerId;
    }

    public List<OrderSheet> getRequests() {
        if (requests == null) {
            setRequests(new ArrayList<>());
        }

        return requests;
    }

    public List<Payment> getPayments() {
        if (FormatUtils.isNull(payments)) {
            setPayments(new ArrayList<>());
        }

        return payments;
    }

    public BigDecimal getPaymentsTotal() {
        // Each payment value goes through parseDecimalOrZero before summing; an empty list gives
        // ZERO.
        return getPayments().stream().map(payment -> FormatUtils.parseDecimalOrZero(payment.getValue()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public List<Payment> getPaymentHistory() {
        if (FormatUtils.isNull(paymentHistory)) {
            setPaymentHistory(new ArrayList<>());
        }

        return paymentHistory;
    }

    public boolean hasSourceTap() {
        return !FormatUtils.isEmptyText(getSourceTap());
    }

    public boolean isOpen() {
        return statusId.equals(CashRegisterStatus.OPEN.getValue());
    }

    public boolean isClosed() {
        return statusId.equals(CashRegisterStatus.CLOSED.getValue());
    }

    public boolean isCanceled() {
        return statusId.equals(CashRegisterStatus.CANCELED.getValue());
    }

    public boolean hasConnectionReserve() {
        return connectionReserveId != null;
    }

    public boolean hasTableId() {
        return tableId != null;
    }

    /**
     * Sheets whose isCanceled is true are skipped entirely; from the rest only getActiveProducts
     * counts. The list is new on every call.
     */
    public List<Product> getItems() {
        List<Product> products = new ArrayList<>();

        for (OrderSheet orderRequest : getRequests()) {
            if (!orderRequest.isCanceled()) {
                products.addAll(orderRequest.getActiveProducts());
            }
        }

        return products;
    }

    public List<Combo> getGroups() {
        List<Combo> combos = new ArrayList<>();

        for (OrderSheet orderRequest : getRequests()) {
            if (!orderRequest.isCanceled()) {
                combos.addAll(orderRequest.getActiveCombos());
            }
        }

        return combos;
    }

    /**
     * Items whose unit label is not "Un" (case-insensitive) are added one by one and never
     * combined. A "Un" item equivalent to an entry already collected is added into that entry, so
     * amounts 1 and 2 with totals 10.00 and 20.00 become one entry with amount 3 and total 30.00.
     * anyMatch stops at the first match, so only one entry grows.
     */
    public List<Product> mergeItems() {
        List<Product> products = new ArrayList<>();

        for (Product product : getItems()) {
            if (!"Un".equalsIgnoreCase(product.getUnitLabel())) {
                products.add(product);
            } else if (!products.stream().anyMatch(item -> {
                if (!item.isEquivalentTo(product)) return false;

                item.setAmount(new BigDecimal(item.getAmount())
                        .add(new BigDecimal(product.getAmount())).toPlainString());
                item.setTotalValue(new BigDecimal(item.getTotalValue())
                        .add(new BigDecimal(product.getTotalValue())).toPlainString());

                return true;
            })) {
                // The first "Un" item of its kind is added as a copy made by a toJson/fromJson
                // round trip, so later additions change the copy and not the order's own product.
                products.add((Product) new Product().fromJson(product.toJson()));
            }
        }

        return products;
    }

    /**
     * Same merge as mergeItems but for combos, with no unit filter: every equivalent combo is
     * folded into the first copy.
     */
    public List<Combo> mergeGroups() {
        List<Combo> combos = new ArrayList<>();

        for (Combo combo : getGroups()) {
            if (!combos.stream().anyMatch(item -> {
                if (!item.isEquivalentTo(combo)) return false;

                item.setAmount(new BigDecimal(item.getAmount())
                        .add(new BigDecimal(combo.getAmount())).toPlainString());
                item.setTotalValue(new BigDecimal(item.getTotalValue())
                        .add(new BigDecimal(combo.getTotalValue())).toPlainString());

                return true;
            })) {
                combos.add((Combo) new Combo().fromJson(combo.toJson()));
            }
        }

        return combos;
    }

    /**
     * Unlike getItems, canceled sheets and inactive entries are included, and products inside
     * combos are flattened into the same list.
     */
    public List<Product> getAllItems() {
        List<Product> products = new ArrayList<>();

        for (OrderSheet request : getRequests()) {
            products.addAll(request.getProducts());
            request.getCombos().forEach(combo -> products.addAll(combo.getProducts()));
        }

        return products;
    }

    public double getTaxRate() {
        // A new AppSessionDao is built on every call, so each tax computation reads the current
        // settings.
        return new AppSessionDao().getSettingsFlags().getPercentTax();
    }

    /**
     * Sums totalValue of active items and active combos. Combo contents are not added again,
     * because the combo's own total already covers them.
     */
    public BigDecimal getGrossTotal() {
        BigDecimal total = BigDecimal.ZERO;

        for (Product product : getItems()) {
            total = total.add(new BigDecimal(product.getTotalValue()));
        }

        for (Combo combo : getGroups()) {
            total = total.add(new BigDecimal(combo.getTotalValue()));
        }

        return total;
    }

    /**
     * Only entries flagged to charge the service fee count; this is the base of getTaxAmount.
     */
    public BigDecimal getPaidTotal() {
        BigDecimal total = BigDecimal.ZERO;

        for (Product product : getItems()) {
            if (product.isChargeServiceFee()) {
                total = total.add(new BigDecimal(product.getTotalValue()));
            }
        }

        for (Combo combo : getGroups()) {
            if (combo.isChargeServiceFee()) {
                total = total.add(new BigDecimal(combo.getTotalValue()));
            }
        }

        return total;
    }

    public BigDecimal getRequestsTotal() {
        BigDecimal total = BigDecimal.ZERO;

        for (OrderSheet request : getRequests()) {
            // Only sheets whose isActive is true add their getTotalCost; hasPaidRequest uses the
            // same test.
            if (!request.isActive()) continue;
            total = total.add(request.getTotalCost());
        }

        return total;
    }

    /**
     * Counts quantity rather than money. A combo contributes each inner product's amount times the
     * combo amount, so a combo of amount 2 holding products of amounts 1 and 3 adds 8.
     */
    public BigDecimal getWeightedTotal() {
        BigDecimal weightedTotal = BigDecimal.ZERO;

        for (Product product : getItems()) {
            weightedTotal = weightedTotal.add(new BigDecimal(product.getAmount()));
        }

        for (Combo combo : getGroups()) {
            for (Product product : combo.getProducts()) {
                weightedTotal = weightedTotal.add(new BigDecimal(product.getAmount())
                        .multiply(new BigDecimal(combo.getAmount())));
            }
        }

        return weightedTotal;
    }

    public BigDecimal getTaxAmount() {
        // (paid total minus active sheet costs) times the rate over 100, rounded to cents: with a
        // paid total of 100, sheet costs of 20 and a rate of 10, 80 × 0.10 gives 8.00.
        BigDecimal taxAmount = getPaidTotal().subtract(getRequestsTotal())
                .multiply(FormatUtils.doubleToDecimalOrZero(getTaxRate()).multiply(new BigDecimal("0.01")));

        return FormatUtils.roundToCents(taxAmount);
    }

    public BigDecimal getDiscountTotal() {
        // The stored discount plus the active sheet costs. Those costs therefore lower both the
        // tax base and the final total.
        return FormatUtils.doubleToDecimalOrZero(getDiscount()).add(getRequestsTotal());
    }

    public BigDecimal getFinalTotal() {
        // Gross plus tax minus the discount total: with a gross of 100, tax of 8, a discount of 5
        // and sheet costs of 20, this gives 100 + 8 - 25 = 83.00.
        return FormatUtils.roundToCents(getGrossTotal().add(getTaxAmount()).subtract(getDiscountTotal()));
    }

    public void resetPayments() {
        getPayments().forEach(Payment::prepareAndSetType);
    }

    /**
     * setCode is re-run on the current code so normalizeCode is refreshed. createdAt and updatedAt
     * get the same timestamp. getOriginal calls this.
     */
    public Order open() {
        setCode(code);
        statusId = CashRegisterStatus.OPEN.getValue();
        createdAt = FormatUtils.nowDateTimeMillis();
        updatedAt = createdAt;
        return this;
    }

    @Override
    public String toPrettyJson() {
        // The serializer is registered for this runtime class and nulls are written, so absent
        // fields appear as JSON null.
        return new GsonBuilder().registerTypeAdapter(getClass(), new CustomerServiceSerializer()).serializeNulls()
            .create().toJson(this);
    }

    @Override
    public JsonElement toJsonElement() {
        // The serializer is called directly, with no type or context.
        return new CustomerServiceSerializer().serialize(this, null, null);
    }

    public boolean isTotem() {
        return Arrays.asList("TOTEM", "DIGITAL-MENU").contains(appType);
    }

    /**
     * Self-service types lift the user and seller id requirements in isValid. A null appType
     * matches neither list.
     */
    public boolean isSelfService() {
        return Arrays.asList("SMART-MENU", "TOTEM", "DIGITAL-MENU").contains(appType);
    }

    /**
     * Checks run in order and the first failure returns false. Note that getRequests and
     * getPayments create empty lists as a side effect.
     */
    @Override
    public boolean isValid() {
        if (getKey() == null || getKey().isEmpty()) return false;

        // An order needs either a table or a non-empty code.
        if (getTableId() == null && (getCode() == null || getCode().isEmpty())) return false;

        if (getCode() != null && getCode().length() > 40) return false;

        // Only non-self-service orders must name a positive user; the seller check further down
        // follows the same rule.
        if (!isSelfService() && (getUserId() == null || getUserId() <= 0)) return false;

        if (getCustomerId() != null && getCustomerId().isEmpty()) return false;

        if (getCustomer() != null && !getCustomer().isValid()) return false;

        if (getTableId() != null && getTableId() <= 0) return false;

        if (!isSelfService() && (getSellerId() == null || getSellerId() <= 0)) return false;

        if (getSellerCancelId() != null && getSellerCancelId() <= 0) return false;

        if (getSellerCloseId() != null && getSellerCloseId() <= 0) return false;

        if (getAppCloseId() != null && getAppCloseId() <= 0) return false;

        if (getSellerReopenId() != null && getSellerReopenId() <= 0) return false;

        if (getAppReopenId() != null && getAppReopenId() <= 0) return false;

        // People count is accepted from 0 to 999 inclusive.
        if (getNumPeople() != null && (getNumPeople() < 0 || getNumPeople() > 999)) return false;

        if (getDiscount() != null && getDiscount() < 0) return false;

        if (getDiscountPercentage() != null && getDiscountPercentage() < 0) return false;

        if (!FormatUtils.isEmptyText(getJustificationCancel()) && getJustificationCancel().length() > 200) return false;

        if (getAppId() == null) return false;

        // Each sheet and payment must pass its own isValid as well.
        for (OrderSheet request : getRequests()) {
            if (!request.isValid()) return false;
        }

        for (Payment payment : getPayments()) {
            if (!payment.isValid()) return false;
        }

        return true;
    }

    /**
     * Partial update: a key that is missing leaves its field as it is, and for num_people,
     * customer, discount and discount_percentage an explicit JSON null clears the field. The audit
     * strings and timestamp are read once, so every payment touched here shares them.
     */
    public boolean updateFromJson(JSONObject orderSheetJson) {
        String auditAppId = orderSheetJson.optString("app_id");
        String auditAppName = orderSheetJson.optString("app_name");
        String auditUserId = orderSheetJson.optString("user_id");
        String auditUserName = orderSheetJson.optString("user_name");
        String auditTimestamp = FormatUtils.nowDateTimeMillis();

        if (orderSheetJson.has("num_people")) {
            if (orderSheetJson.isNull("num_people")) {
                numPeople = null;
            } else {
                // getInt throws JSONException if the value cannot be read as an int.
                numPeople = orderSheetJson.getInt("num_people");
            }
        }

        // When both reopen and close ids are sent, only the reopen is applied and the status
        // becomes OPEN.
        if (orderSheetJson.has("seller_reopen_id")) {
            sellerReopenId = orderSheetJson.getInt("seller_reopen_id");
            statusId = CashRegisterStatus.OPEN.getValue();

            if (orderSheetJson.has("app_reopen_id")) {
                appReopenId = orderSheetJson.getInt("app_reopen_id");
            }
        } else if (orderSheetJson.has("seller_close_id")) {
            sellerCloseId = orderSheetJson.getInt("seller_close_id");
            statusId = CashRegisterStatus.CLOSED.getValue();

            if (orderSheetJson.has("app_close_id")) {
                appCloseId = orderSheetJson.getInt("app_close_id");
            }

            if (orderSheetJson.has("seller_close_name")) {
                sellerCloseName = orderSheetJson.optString("seller_close_name");
            }
        }

        if (orderSheetJson.has("customer")) {
            if (orderSheetJson.isNull("customer")) {
                customer = null;
            } else {
                // The customer is rebuilt from its JSON text, replacing the whole object.
                customer = new Customer().fromJson(orderSheetJson.get("customer").toString());
            }
        }

        // The incoming array is taken as the complete payment list and matched by key. An incoming
        // payment that already has a key only keeps its existing counterpart alive; its content is
        // not copied in.
        if (orderSheetJson.has("payments")) {
            JSONArray jsonPaymentsUpdate = orderSheetJson.optJSONArray("payments");
            List<Payment> paymentsUpdate = new ArrayList<>();

            if (!FormatUtils.isNull(jsonPaymentsUpdate)) {
                jsonPaymentsUpdate.forEach(element -> {
                    paymentsUpdate.add((Payment) new Payment().fromJson(element.toString()));
                });
            }

            // Payments absent from the update are moved to the history as deleted
            List<Payment> removedPayments = (List) getPayments().stream().filter((payment) -> {
                return paymentsUpdate.stream().noneMatch((payUpdate) -> {
                    return payment.getKey().equals(payUpdate.getKey());
                });
            }).peek((payment) -> {
                payment.setAppCancelId(auditAppId);
                payment.setAppCancelName(auditAppName);
                payment.setUserCancelId(auditUserId);
                payment.setUserCancelName(auditUserName);
                payment.setDeletedAt(auditTimestamp);
            }).collect(Collectors.toList());

            getPaymentHistory().addAll(removedPayments);

            // Payments with empty key text count as new. They get creation audit data and
            // prepareAndSetType, and are added both to the history and to the live list.
            List<Payment> addedPayments = (List) paymentsUpdate.stream().filter((payment) -> {
                return FormatUtils.isEmptyText(payment.getKey());
            }).peek((payment) -> {
                payment.setAppId(auditAppId);
                payment.setAppName(auditAppName);
                payment.setUserId(auditUserId);
                payment.setUserName(auditUserName);
                payment.setCreatedAt(auditTimestamp);
                payment.prepareAndSetType();
            }).collect(Collectors.toList());

            getPaymentHistory().addAll(addedPayments);

            JSONArray jsonAddedPayments = new JSONArray();
            addedPayments.forEach(payment -> jsonAddedPayments.put(new JSONObject(payment.toJson())));

            // The argument itself is mutated, so the caller can read the added payments back from
            // new_payments.
            orderSheetJson.put("new_payments", jsonAddedPayments);

            // The removal uses keys collected before the additions, and new payments are appended
            // only afterwards, so they cannot be removed here.
            getPayments().removeIf((payment) -> removedPayments.stream().anyMatch((removed) -> {
                return payment.getKey().equals(removed.getKey());
            }));

            getPayments().addAll(addedPayments);
        }

        if (orderSheetJson.has("discount")) {
            if (orderSheetJson.isNull("discount")) {
                discount = null;
            } else {
                discount = orderSheetJson.optDouble("discount");
            }
        }

        if (orderSheetJson.has("discount_percentage")) {
            if (orderSheetJson.isNull("discount_percentage")) {
                discountPercentage = null;
            } else {
                discountPercentage = orderSheetJson.optDouble("discount_percentage");
            }
        }

        // Only non-empty text replaces sourceTap; a null or empty value cannot clear it.
        if (orderSheetJson.has("source_tap") && !FormatUtils.isEmptyText(orderSheetJson.optString("source_tap"))) {
            sourceTap = orderSheetJson.optString("source_tap");
        }

        // Fields are already changed when this returns false.
        return isValid();
    }

    /**
     * Only the status, seller and justification change; updatedAt is not touched.
     */
    public Order cancel(OrderCancel orderCancel) {
        statusId = CashRegisterStatus.CANCELED.getValue();
        sellerCancelId = orderCancel.getSellerCancelId();
        justificationCancel = orderCancel.getJustificationCancel();
        return this;
    }

    /**
     * The status is left as it is; the order is only marked as no sale and the canceling seller
     * and justification are recorded.
     */
    public Order markNoSale(OrderCancel orderCancel) {
        sale = "NO_SALE";
        noSale = true;
        sellerCancelId = orderCancel.getSellerCancelId();
        justificationCancel = orderCancel.getJustificationCancel();
        return this;
    }

    public void sendUpdate(String event, String sessionKey) {
        sendTableUpdate(event, sessionKey, tableId);
    }

    /**
     * The payload carries only unique_id and the given table id, which may differ from the order's
     * own tableId.
     */
    public void sendTableUpdate(String event, String sessionKey, Integer tableId) {
        JsonObject customerServiceJson = new JsonObject();
        customerServiceJson.addProperty("unique_id", uniqueId);
        customerServiceJson.addProperty("table_id", tableId);

        MessageSender.sendCustomerService(event, sessionKey, customerServiceJson);
    }

    public String formatTicket() {
        return FormatUtils.toJsonDefault(this, true);
    }

    public String formatTicket(boolean includeKey) {
        return FormatUtils.toJsonDefault(this, includeKey);
    }

    /**
     * Sums getTotalAmount of the non-canceled sheets. When that sum is zero, only total is set and
     * the stored discount is kept.
     */
    public Order applyDiscount() {
        BigDecimal total = BigDecimal.ZERO;

        for (OrderSheet request : getRequests()) {
            if (request.isCanceled()) continue;
            total = total.add(request.getTotalAmount());
        }

        if(FormatUtils.isZeroDecimal(total)) {
            this.setTotal(total.doubleValue());
            return this;
        }

        BigDecimal discountPercentage = FormatUtils.doubleToDecimalOrZero(getDiscountPercentage());

        // A non-zero percentage overrides any fixed discount: with a sum of 50.00 and 10%,
        // 50.00/100 at scale 3 gives 0.500, times 10 gives a discount of 5.00.
        if (FormatUtils.isNonZeroDecimal(discountPercentage)) {
            this.setDiscount(FormatUtils.roundToCents(FormatUtils.divideSafe(total, FormatUtils.parseDecimalOrZero("100"), 3).multiply(discountPercentage)).doubleValue());
        }

        BigDecimal discount = FormatUtils.doubleToDecimalOrZero(getDiscount());
        // total and discount are first set to the undiscounted sum and zero; they are replaced
        // only if the discount does not make the total negative.
        this.setTotal(total.doubleValue());
        this.setDiscount(.0D);

        total = total.subtract(discount);

        // With a sum of 50.00 and a discount of 60, the result is negative, so total stays 50.0
        // and discount stays 0.0; with a discount of 5, total becomes 45.0.
        if (!FormatUtils.isNegativeDecimal(total)) {
            this.setTotal(total.doubleValue());
            this.setDiscount(discount.doubleValue());
        }

        return this;
    }

    public String getDisplayName() {
        // Gives "name - code" when a table name is set, otherwise the code alone, which may be
        // null.
        if(getTableName() != null && !getTableName().isEmpty()) {
            return getTableName() + " - " + getCode();
        }

        return getCode();
    }

    /**
     * Throws NotFoundException when no sheet key equals id, and an ApiException with code 712 when
     * the matching sheet is canceled.
     */
    public OrderSheet findRequest(String id) throws ApiException {
        OrderSheet orderRequest = getRequests().stream()
                .filter(item -> item.getKey().equals(id)).findAny().orElse(null);

        if (orderRequest == null) {
            throw new NotFoundException("request");
        }

        if(orderRequest.isCanceled()) {
            throw new ApiException(712, "Pedido cancelado.");
        }

        return orderRequest;
    }

    public boolean hasPaidRequest() {
        return getRequests().stream().anyMatch(OrderSheet::isActive);
    }

    /**
     * Normalizes product attributes on the result of copy() and serializes that copy. Only
     * products reached through getItems and getGroups are normalized.
     */
    public String prepareForSave() {
        Order orderClone = ((Order) copy());

        for (Product product : orderClone.getItems()) {
            product.normalizeAttributes();
        }

        for (Combo combo : orderClone.getGroups()) {
            for (Product product : combo.getProducts()) {
                product.normalizeAttributes();
            }
        }

        return orderClone.toJson();
    }

    @Override
    public Order requireInstance() throws ApiException {
        return applyDiscount();
    }

    @Override
    public Order getOriginal() {
        return open();
    }

    /*
     * Nomes com que o espelho em tempo real, os recibos e os controladores leem o atendimento
     */

    public String getId() {
        return getKey();
    }

    public String getName() {
        return getDisplayName();
    }

    public String getPayload() {
        return prepareForSave();
    }

    /**
     * The same field that markNoSale sets to "NO_SALE".
     */
    public String getSaleId() {
        return sale;
    }

    public void setSaleId(String saleId) {
        this.sale = saleId;
    }

    public boolean hasTable() {
        return hasTableId();
    }

    // Atendimento de origem de uma transferência
    public String getTransferId() {
        return FormatUtils.integerToStringOrNull(sourceTransferId);
    }

    /**
     * Reads the same sourceTransferId that getTransferId turns into text.
     */
    public Integer getPreviousTableId() {
        return sourceTransferId;
    }

    public boolean isFinished() {
        return isClosed();
    }

    public String getCanceledAt() {
        // Gives updatedAt only while canceled. cancel does not refresh it, so this is its last
        // stored value.
        return isCanceled() ? updatedAt : null;
    }

    public BigDecimal getSubtotal() {
        return getGrossTotal();
    }

    public BigDecimal getServiceTax() {
        return getTaxAmount();
    }

    /**
     * Forwards to the computed getFinalTotal, not to the stored total field.
     */
    public BigDecimal getTotalValue() {
        return getFinalTotal();
    }

    public BigDecimal getPaidValue() {
        return getPaymentsTotal();
    }

    /**
     * Same sum as getPaidValue.
     */
    public BigDecimal sumPayments() {
        return getPaymentsTotal();
    }
}
