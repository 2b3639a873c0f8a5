/*
 * Filter by creation window, offline code, customer and status ids, with a setter for every field.
 * The dates are plain strings with no format check here, and unlike most list getters in this
 * package getStatusIds hands back null when "status_ids" was absent.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreationFilter implements Filter<CreationFilter> {

    @SerializedName("created_after")
    private String createdAfter;

    @SerializedName("created_before")
    private String createdBefore;

    @SerializedName("offline_code")
    private String offlineCode;

    @SerializedName("customer_id")
    private String customerId;

    @SerializedName("status_ids")
    private List<String> statusIds;

    public String getCreatedAfter() {
        return createdAfter;
    }

    public void setCreatedAfter(String dateAfter) {
        this.createdAfter = dateAfter;
    }

    public String getCreatedBefore() {
        return createdBefore;
    }

    public void setCreatedBefore(String dateBefore) {
        this.createdBefore = dateBefore;
    }

    public String getOfflineCode() {
        return offlineCode;
    }

    public void setOfflineCode(String offlineCode) {
        this.offlineCode = offlineCode;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * Callers must check for null before iterating, since no empty list is substituted.
     */
    public List<String> getStatusIds() {
        return statusIds;
    }

    public void setStatusIds(List<String> statusIds) {
        this.statusIds = statusIds;
    }
}
