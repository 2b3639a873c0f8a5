/*
 * Holds a store's delivery settings and integration state, read and written as JSON under the
 * snake_case names in the annotations, with unique_id as its key. isValid requires a source and,
 * when a status is set, one that IntegrationStatus.parse accepts.
 */
package core.integration;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class StoreInfo implements JsonModel<StoreInfo> {

    @SerializedName(value = "unique_id")
    private String uniqueId;

    @SerializedName(value = "company_name")
    private String companyName;

    @SerializedName(value = "delivery_time")
    private String deliveryTime;

    @SerializedName(value = "withdrawal_time")
    private String withdrawalTime;

    /**
     * Boxed, so it stays null when the JSON omits it.
     */
    @SerializedName(value = "minimum_value")
    private Double minimumValue;

    @SerializedName(value = "source")
    private String source;

    @SerializedName(value = "external_code")
    private String externalCode;

    @SerializedName(value = "status")
    private String status;

    /**
     * Kept as raw text, unlike status, which isValid checks through IntegrationStatus.parse.
     */
    @SerializedName(value = "integration_status")
    private String integrationStatus;

    @SerializedName(value = "details")
    private String details;

    /**
     * A primitive, so an absent alert reads as false.
     */
    @SerializedName(value = "alert")
    private boolean alert;

    @Override
    public String getKey() {
        return uniqueId;
    }

    /**
     * Returns false when source is null or when a non-null status parses to null. Any exception
     * from parse also yields false instead of propagating.
     */
    @Override
    public boolean isValid() {
        try {
            return null != getSource() && (null == getStatus() || null != IntegrationStatus.parse(getStatus()));
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * Sets the value that getKey returns; the class has no separate getter for it.
     */
    public void setUniqueId(String storeId) {
        this.uniqueId = storeId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(String deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public String getWithdrawalTime() {
        return withdrawalTime;
    }

    public void setWithdrawalTime(String withdrawalTime) {
        this.withdrawalTime = withdrawalTime;
    }

    public Double getMinimumValue() {
        return minimumValue;
    }

    public void setMinimumValue(Double minimumValue) {
        this.minimumValue = minimumValue;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getExternalCode() {
        return externalCode;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIntegrationStatus() {
        return integrationStatus;
    }

    public void setIntegrationStatus(String integrationStatus) {
        this.integrationStatus = integrationStatus;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }
}
