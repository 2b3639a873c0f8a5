/*
 * Records one step in an order's status history: the status, which app and seller produced it,
 * transfer details, an optional justification and a timestamp. @Validate limits the status to the
 * same seven values as Order.getStatusSequence and requires a positive app id. getOriginal stamps
 * created_at with the current time, and toJson4 serializes with the full flag on.
 */
package core.order2;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.annotations.ExportedField;
import core.enums.FieldType;
import core.model.JsonModel;

import java.util.Arrays;

public class OrderStatusHistory implements JsonModel<OrderStatusHistory> {

    @ExportedField
    @Validate(required = true, allowedValues = {"OPENED", "START", "DOING", "CONCLUDED", "NOTIFIED", "DELIVERED", "CANCELED"})
    @SerializedName("status")
    private String status;
    @ExportedField
    @Validate(required = true, minValue = 1, type = FieldType.INTEGER)
    @SerializedName("app_id")
    private Integer appId;
    @ExportedField
    @Validate(type = FieldType.STRING)
    @SerializedName("app_name")
    private String appName;
    @ExportedField
    @Validate(type = FieldType.STRING)
    @SerializedName("app_type")
    private String appType;
    /**
     * Typed as Integer, so string seller ids must be parsed by the caller, as Order.fillFromSale
     * does.
     */
    @ExportedField
    @Validate(type = FieldType.INTEGER, minValue = 1)
    @SerializedName("seller_id")
    private Integer sellerId;
    @ExportedField
    @Validate(type = FieldType.STRING)
    @SerializedName("seller_name")
    private String sellerName;
    @ExportedField
    @SerializedName("source_transfer_name")
    private String sourceTransferName;
    @ExportedField
    @SerializedName("transfer_code")
    private String transferCode;
    @SerializedName("force_notification")
    private boolean forceNotification;
    @ExportedField
    @SerializedName("justification")
    private String justification;
    @ExportedField
    @SerializedName("created_at")
    private String createdAt;

    public OrderStatusHistory() {
        super();
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getAppId() {
        return this.appId;
    }

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return this.appName;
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

    public Integer getSellerId() {
        return this.sellerId;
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

    public String getSourceTransferName() {
        return sourceTransferName;
    }

    public void setSourceTransferName(String sourceTransferName) {
        this.sourceTransferName = sourceTransferName;
    }

    public String getTransferCode() {
        return transferCode;
    }

    public void setTransferCode(String transferCode) {
        this.transferCode = transferCode;
    }

    public String getJustification() {
        return this.justification;
    }

    public void setJustification(String justification) {
        this.justification = justification;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public boolean isForceNotification() {
        return this.forceNotification;
    }

    public boolean isFinished() {
        // Same set as Order.isFinished; a null status is not finished.
        return Arrays.asList("CONCLUDED", "CANCELED", "DELIVERED").contains(this.getStatus());
    }

    public OrderStatusHistory refreshCreatedAt() {
        // Overwrites any earlier created_at on this instance and returns the same object for
        // chaining.
        setCreatedAt(FormatUtils.nowDateTimeMillis());
        return this;
    }

    @Override
    public String toJson4() {
        // Passes full as true, the opposite of Order.toJson4.
        return this.toJson(true);
    }

    public String toJson(boolean full) {
        return FormatUtils.toJsonDefault(this, full);
    }

    @Override
    public OrderStatusHistory getOriginal() {
        // Every call restamps created_at, so the stored time is when getOriginal last ran.
        return this.refreshCreatedAt();
    }
}
