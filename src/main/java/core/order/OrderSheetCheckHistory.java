/*
 * Records a status entry tied to a customer service code, with the app and an optional user. The
 * fields marked @Validate(required = true) are unique id, app id, app name, status and customer
 * service code, while user id, user name and created time may be absent. getOriginal stamps the
 * creation time with the current moment and returns the same instance, and getLabel gives a fixed
 * label.
 */
package core.order;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.model.JsonModel;

public class OrderSheetCheckHistory implements JsonModel<OrderSheetCheckHistory> {
    @Validate(required = true)
    @SerializedName("unique_id")
    private String uniqueId;

    @Validate(required = true)
    @SerializedName("app_id")
    private String appId;

    @Validate(required = true)
    @SerializedName("app_name")
    private String appName;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("user_name")
    private String userName;

    @Validate(required = true)
    @SerializedName("status")
    private String status;

    @Validate(required = true)
    @SerializedName("customer_service_code")
    private String customerServiceCode;

    @SerializedName("created_at")
    private String createdAt;

    @Override
    public String getKey() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Fixed label, the same for every instance.
     */
    @Override
    public String getLabel() {
        return "orderSheetCheckHistory";
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCustomerServiceCode() {
        return customerServiceCode;
    }

    public void setCustomerServiceCode(String customerServiceCode) {
        this.customerServiceCode = customerServiceCode;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Overwrites createdAt with FormatUtils.nowDateTimeMillis on each call and returns this for
     * chaining.
     */
    public OrderSheetCheckHistory stampCreatedAt() {
        setCreatedAt(FormatUtils.nowDateTimeMillis());
        return this;
    }

    /**
     * Calling this again moves createdAt to the new current time.
     */
    @Override
    public OrderSheetCheckHistory getOriginal() {
        return stampCreatedAt();
    }
}
