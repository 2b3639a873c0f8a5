/*
 * Models an order sheet for one customer service: identifying data, the seller, cancel and
 * transfer details, and the products and combos it holds. open stamps fresh sale product ids, the
 * OPEN status and matching created and updated times, and getOriginal routes through it;
 * applyCancel later moves the sheet to CANCELED from a CancelRequest. Status checks compare
 * statusId with CashRegisterStatus values, and isActive combines the canceled check with the
 * transfer target. Totals are summed from active products and combos, and getActiveProducts and
 * getActiveCombos also copy the sheet's customer service id onto each item they visit. isValid
 * decides whether the sheet may be accepted, and several toJson methods render it in different
 * shapes.
 */
package core.order;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.annotations.ExportedField;
import core.annotations.FieldFlag;
import core.annotations.ReadOnlyField;
import core.config.model.User;
import core.data.mongo.UserDao;
import core.enums.CashRegisterStatus;
import core.enums.ServiceType;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.json.RequestSerializer;
import core.model.JsonModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class OrderSheet implements JsonModel<OrderSheet> {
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

    @ExportedField
    @SerializedName("customer_service_id")
    private String customerServiceId;

    @SerializedName("table_id")
    private Integer tableId;

    @ExportedField
    @SerializedName("table_name")
    private String tableName;

    @ExportedField
    @SerializedName("customer_service_name")
    private String customerServiceName;

    @ReadOnlyField
    @ExportedField
    @SerializedName("order")
    private int order;

    @ExportedField
    @SerializedName("preparation_method")
    private String preparationMethod;

    @ExportedField
    @SerializedName("user_id")
    private Integer userId;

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

    @ReadOnlyField
    @ExportedField
    @SerializedName("seller_cancel_name")
    private String sellerCancelName;

    @ExportedField
    @SerializedName("justification_cancel")
    private String justificationCancel;

    @ReadOnlyField
    @ExportedField
    @SerializedName("status_id")
    private Integer statusId;

    @ReadOnlyField
    @ExportedField
    @SerializedName("products")
    private List<Product> products;

    @ReadOnlyField
    @ExportedField
    @SerializedName("combos")
    private List<Combo> combos;

    @FieldFlag
    @ExportedField
    @SerializedName("source_tap")
    private String sourceTap;

    /**
     * Kept as JSON text; the getter and setter convert to and from a Gson JsonObject, with null or
     * empty text standing for no value.
     */
    @ExportedField
    @SerializedName("source_tap_info")
    private String sourceTapInfo;

    @FieldFlag
    @ExportedField
    @SerializedName("confirm_automatic_tap")
    private boolean confirmAutomaticTap;

    @ExportedField
    @SerializedName("seller_transfer_id")
    private Integer sellerTransferId;

    @ExportedField
    @SerializedName("seller_transfer_name")
    private String sellerTransferName;

    @ExportedField
    @SerializedName("from_transfer_id")
    private String fromTransferId;

    @ExportedField
    @SerializedName("from_transfer_name")
    private String fromTransferName;

    @ExportedField
    @SerializedName("from_transfer_order")
    private Integer fromTransferOrder;

    @ExportedField
    @SerializedName("to_transfer_id")
    private String toTransferId;

    @ExportedField
    @SerializedName("to_transfer_name")
    private String toTransferName;

    @ExportedField
    @SerializedName("to_transfer_order")
    private Integer toTransferOrder;

    @ExportedField
    @SerializedName("transferred_at")
    private String transferredAt;

    @ReadOnlyField
    @ExportedField
    @SerializedName("created_at")
    private String createdAt;

    @ExportedField
    @SerializedName("updated_at")
    private String updatedAt;

    @ReadOnlyField
    @ExportedField
    @SerializedName("canceled_at")
    private String canceledAt;

    @Override
    public String getKey() {
        return this.uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Integer getAppId() {
        return appId;
    }

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getCustomerServiceId() {
        return customerServiceId;
    }

    public void setCustomerServiceId(String customerServiceId) {
        this.customerServiceId = customerServiceId;
    }

    public Integer getTableId() {
        return tableId;
    }

    public void setTableId(Integer tableId) {
        this.tableId = tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getCustomerServiceName() {
        return customerServiceName;
    }

    public void setCustomerServiceName(String customerServiceName) {
        this.customerServiceName = customerServiceName;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getPreparationMethod() {
        return preparationMethod;
    }

    public void setPreparationMethod(String preparationMethod) {
        this.preparationMethod = preparationMethod;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getSellerId() {
        return sellerId;
    }

    public void setSellerId(Integer sellerId) {
        this.sellerId = sellerId;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public Integer getSellerCancelId() {
        return sellerCancelId;
    }

    public void setSellerCancelId(Integer sellerCancelId) {
        this.sellerCancelId = sellerCancelId;
    }

    public String getSellerCancelName() {
        return sellerCancelName;
    }

    public void setSellerCancelName(String sellerCancelName) {
        this.sellerCancelName = sellerCancelName;
    }

    public String getJustificationCancel() {
        return justificationCancel;
    }

    public void setJustificationCancel(String justificationCancel) {
        this.justificationCancel = justificationCancel;
    }

    public Integer getStatusId() {
        return statusId;
    }

    public void setStatusId(Integer statusId) {
        this.statusId = statusId;
    }

    /**
     * Replaces a null list with a new empty one stored in the field, so callers can add to the
     * returned list and isValid, the totals and open never see null.
     */
    public List<Product> getProducts() {
        if (products == null) {
            setProducts(new ArrayList<>());
        }
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    /**
     * Same lazy empty list as getProducts, for combos.
     */
    public List<Combo> getCombos() {
        if (combos == null) {
            setCombos(new ArrayList<>());
        }
        return combos;
    }

    public void setCombos(List<Combo> combos) {
        this.combos = combos;
    }

    public String getSourceTap() {
        return sourceTap;
    }

    public void setSourceTap(String sourceTap) {
        this.sourceTap = sourceTap;
    }

    /**
     * Empty text yields null; otherwise the stored text is parsed through
     * FormatUtils.parseJsonObject on each call.
     */
    public JsonObject getSourceTapInfo() {
        return FormatUtils.isEmptyText(this.sourceTapInfo) ? null : FormatUtils.parseJsonObject(this.sourceTapInfo);
    }

    /**
     * Stores the object's toString form, or null when FormatUtils.isNull reports the argument as
     * null.
     */
    public void setSourceTapInfo(JsonObject sourceTapInfo) {
        this.sourceTapInfo = FormatUtils.isNull(sourceTapInfo) ? null : sourceTapInfo.toString();
    }

    public boolean isConfirmAutomaticTap() {
        return this.confirmAutomaticTap;
    }

    public void setConfirmAutomaticTap(boolean confirmAutomaticTap) {
        this.confirmAutomaticTap = confirmAutomaticTap;
    }

    public Integer getSellerTransferId() {
        return sellerTransferId;
    }

    public void setSellerTransferId(Integer sellerTransferId) {
        this.sellerTransferId = sellerTransferId;
    }

    public String getSellerTransferName() {
        return sellerTransferName;
    }

    public void setSellerTransferName(String sellerTransferName) {
        this.sellerTransferName = sellerTransferName;
    }

    public String getFromTransferId() {
        return fromTransferId;
    }

    public void setFromTransferId(String fromTransferId) {
        this.fromTransferId = fromTransferId;
    }

    public String getFromTransferName() {
        return fromTransferName;
    }

    public void setFromTransferName(String fromTransferName) {
        this.fromTransferName = fromTransferName;
    }

    public Integer getFromTransferOrder() {
        return fromTransferOrder;
    }

    public void setFromTransferOrder(Integer fromTransferOrder) {
        this.fromTransferOrder = fromTransferOrder;
    }

    public String getToTransferId() {
        return toTransferId;
    }

    public void setToTransferId(String toTransferId) {
        this.toTransferId = toTransferId;
    }

    public String getToTransferName() {
        return toTransferName;
    }

    public void setToTransferName(String toTransferName) {
        this.toTransferName = toTransferName;
    }

    public Integer getToTransferOrder() {
        return toTransferOrder;
    }

    public void setToTransferOrder(Integer toTransferOrder) {
        this.toTransferOrder = toTransferOrder;
    }

    public String getTransferredAt() {
        return transferredAt;
    }

    public void setTransferredAt(String transferredAt) {
        this.transferredAt = transferredAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCanceledAt() {
        return canceledAt;
    }

    public void setCanceledAt(String canceledAt) {
        this.canceledAt = canceledAt;
    }


    /**
     * statusId is passed as the argument to equals, so a null statusId gives false here and in the
     * two checks below rather than an exception.
     */
    public boolean isOpen() {
        return CashRegisterStatus.OPEN.getValue().equals(this.statusId);
    }

    public boolean isClosed() {
        return CashRegisterStatus.CLOSED.getValue().equals(this.statusId);
    }

    public boolean isCanceled() {
        return CashRegisterStatus.CANCELED.getValue().equals(this.statusId);
    }

    /**
     * A sheet counts as transferred out once toTransferId holds text; isActive treats such a sheet
     * like a canceled one.
     */
    public boolean hasToTransfer() {
        return !FormatUtils.isEmptyText(this.getToTransferId());
    }

    public boolean isActive() {
        return !isCanceled() && !hasToTransfer();
    }

    /**
     * Picks the seller who opened the sheet, or for a canceled sheet the seller who canceled it,
     * and looks that user up by id through a new UserDao. It returns null without a lookup when
     * the chosen id is null, e.g. a canceled sheet with no seller cancel id.
     */
    public User getDesk() {
        Integer userId = this.getSellerId();

        if (isCanceled()) {
            userId = this.getSellerCancelId();
        }

        if (userId == null) {
            return null;
        }

        return (new UserDao()).findById(userId.toString());
    }

    /**
     * Forwards the products, combos, both flags, the total amount (passed twice), the total cost
     * and two zero amounts to FormatUtils.allocateItemTotals, which builds the returned list.
     */
    public List<Product> computeProducts(boolean allCategories, boolean discountAdult) {
        return FormatUtils.allocateItemTotals(getProducts(), getCombos(), allCategories, discountAdult, getTotalAmount(), getTotalCost(), BigDecimal.ZERO, BigDecimal.ZERO, getTotalAmount());
    }

    /**
     * Every product gets the sheet's customer service id, including inactive ones that are left
     * out of the result, so calling this changes the products in place.
     */
    public List<Product> getActiveProducts() {
        ArrayList<Product> products = new ArrayList<>();
        this.getProducts().forEach(product -> {
            product.setCustomerServiceId(this.getCustomerServiceId());
            if (product.isActive()) {
                products.add(product);
            }
        });
        return products;
    }

    /**
     * Same as getActiveProducts, for combos: each combo is stamped with the customer service id
     * before the active filter.
     */
    public List<Combo> getActiveCombos() {
        ArrayList<Combo> list = new ArrayList<>();
        this.getCombos().forEach(combo -> {
            combo.setCustomerServiceId(this.getCustomerServiceId());
            if (combo.isActive()) {
                list.add(combo);
            }
        });
        return list;
    }

    /**
     * Sums the total value text of active products and combos whose charge service fee flag is
     * set; e.g. active flagged items "10.50" and "4.50" plus an unflagged "3.00" give 15.00. Each
     * text is parsed by the BigDecimal constructor.
     */
    public BigDecimal getTotalPaid() {
        BigDecimal totalPaid = BigDecimal.ZERO;

        for (Product product : getActiveProducts()) {
            if (product.getChargeServiceFee()) {
                totalPaid = totalPaid.add(new BigDecimal(product.getTotalValueText()));
            }
        }

        for (Combo combo : getActiveCombos()) {
            if (combo.getChargeServiceFee()) {
                totalPaid = totalPaid.add(new BigDecimal(combo.getTotalValueText()));
            }
        }

        return totalPaid;
    }

    /**
     * Regenerates every sale product id, then sets OPEN and one timestamp for both created and
     * updated, so the two match exactly; returns this for chaining.
     */
    public OrderSheet open() {
        assignUniqueIds();

        this.statusId = CashRegisterStatus.OPEN.getValue();
        this.createdAt = FormatUtils.formatDateTimeMillis(new Date(System.currentTimeMillis()));
        this.updatedAt = this.createdAt;
        return this;
    }

    @Override
    public String toPrettyJson() {
        // Registers RequestSerializer for this runtime class, and serializeNulls keeps null fields
        // in the output.
        Gson gson = new GsonBuilder().registerTypeAdapter(this.getClass(), new RequestSerializer()).serializeNulls().create();
        return gson.toJson(this);
    }

    @Override
    public JsonElement toJsonElement() {
        return new RequestSerializer().serializeRequest(this, null, null);
    }

    /**
     * Builds a JSONObject from toJson4 and then overwrites every value with the text
     * "$requests.<key>", so only the key set survives; e.g. key "order" maps to "$requests.order".
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject(this.toJson4());
        Iterator keys = obj.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            obj.put(key, String.format("$requests.%s", key));
        }
        return obj;
    }

    public boolean isTotem() {
        // Exact, case-sensitive match, so a null appType is not a totem.
        return "TOTEM".equals(appType);
    }

    /**
     * A sheet from "SMART-MENU" or "TOTEM" counts as self service, and isValid skips the user and
     * seller checks for these.
     */
    public boolean isSelfService() {
        return Arrays.asList("SMART-MENU", "TOTEM").contains(appType);
    }

    /**
     * Needs a non-empty key and customer service id and a non-null app id; without them the else
     * branch returns false at once. Inside, the seller cancel id may be absent, but if present it
     * must be positive.
     */
    @Override
    public boolean isValid() {
        if (this.getKey() != null && !this.getKey().isEmpty() &&
                this.getCustomerServiceId() != null && !this.getCustomerServiceId().isEmpty() &&
                this.getAppId() != null) {
            // Sheets that are not self service must name a positive user id and a positive seller
            // id.
            if (!isSelfService()) {
                if (this.getUserId() == null || this.getUserId() <= 0 ||
                        this.getSellerId() == null || this.getSellerId() <= 0) {
                    return false;
                }
            }

            // seller cancel
            if (this.getSellerCancelId() != null && this.getSellerCancelId() <= 0) {
                return false;
            }

            // A sheet must hold at least one product or combo; the lazy getters turn null lists
            // into empty ones here.
            if (this.getProducts().isEmpty() && this.getCombos().isEmpty()) {
                return false;
            }

            if (!FormatUtils.isEmptyText(this.getJustificationCancel()) && this.getJustificationCancel().length() > 200) {
                return false;
            }

            // A preparation method is optional, but text that ServiceType.parse cannot map makes
            // the sheet invalid.
            if (!FormatUtils.isEmptyText(this.getPreparationMethod()) && FormatUtils.isNull(ServiceType.parse(this.getPreparationMethod()))) {
                return false;
            }

            // Each product and each combo must pass its own isValid, and the first failure ends
            // the check.
            for (Product product : this.getProducts()) {
                if (!product.isValid()) {
                    return false;
                }
            }

            for (Combo combo : this.getCombos()) {
                if (!combo.isValid()) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Overwrites any existing sale product id with a new random UUID on each product, each combo
     * and each product nested in a combo, so calling open twice gives the items new ids.
     */
    private void assignUniqueIds() {
        this.getProducts().forEach(product -> {
            product.setSaleProductId(UUID.randomUUID().toString());
        });

        this.getCombos().forEach(combo -> {
            combo.setSaleProductId(UUID.randomUUID().toString());
            combo.getProducts().forEach(product -> {
                product.setSaleProductId(UUID.randomUUID().toString());
            });
        });
    }

    /**
     * Changes only status, seller cancel id, seller cancel name and justification; canceledAt and
     * updatedAt keep their values, and the request's isValid is not called here.
     */
    public void applyCancel(CancelRequest request) {
        this.statusId = CashRegisterStatus.CANCELED.getValue();
        this.sellerCancelId = request.getSellerCancelId();
        this.sellerCancelName = request.getSellerCancelName();
        this.justificationCancel = request.getJustificationCancel();
    }

    /**
     * With a table name "T3" and customer service name "Counter" this gives "T3 - Counter"; a null
     * or empty table name yields the customer service name alone, which may itself be null.
     */
    public String getDisplayName() {
        if (getTableName() != null && !getTableName().isEmpty()) {
            return String.format("%s - %s", getTableName(), getCustomerServiceName());
        }
        return getCustomerServiceName();
    }

    /**
     * Adds computeNetTotal of each active product and combo; it reads the lists directly, so
     * unlike getTotalPaid it does not stamp customer service ids.
     */
    public BigDecimal getTotalAmount() {
        BigDecimal totalValue = BigDecimal.ZERO;

        for (Product product : this.getProducts()) {
            if (product.isActive()) {
                totalValue = totalValue.add(product.computeNetTotal());
            }
        }

        for (Combo combo : this.getCombos()) {
            if (combo.isActive()) {
                totalValue = totalValue.add(combo.computeNetTotal());
            }
        }

        return totalValue;
    }

    /**
     * Adds the discount value of each active product and combo, with each double converted by
     * FormatUtils.doubleToDecimalOrZero.
     */
    public BigDecimal getTotalCost() {
        BigDecimal totalCost = BigDecimal.ZERO;

        for (Product product : this.getActiveProducts()) {
            if (product.isActive()) {
                totalCost = totalCost.add(FormatUtils.doubleToDecimalOrZero(product.getDiscountValue()));
            }
        }

        for (Combo combo : this.getActiveCombos()) {
            if (combo.isActive()) {
                totalCost = totalCost.add(FormatUtils.doubleToDecimalOrZero(combo.getDiscountValue()));
            }
        }

        return totalCost;
    }

    public String toJsonDefault() {
        return FormatUtils.toJsonDefault(this, true);
    }

    /**
     * Same as toJsonDefault when flatten is true; the flag is passed straight to
     * FormatUtils.toJsonDefault.
     */
    public String toJson5(boolean flatten) {
        return FormatUtils.toJsonDefault(this, flatten);
    }

    /**
     * Opening mutates this sheet: every call regenerates sale product ids and resets status and
     * timestamps.
     */
    @Override
    public OrderSheet getOriginal() {
        return this.open();
    }
}
