/*
 * Filter for invoice queries: active, received, billing, grouping and disabled flags, customer and
 * payment method ids, and a due-date range. Flags use Boolean rather than boolean, so a key
 * missing from the JSON stays null and "not given" can be told apart from false. Only the
 * customer, the received flag and the two payment method ids have setters; the rest are set only
 * by deserialization.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

public class InvoiceFilter implements Filter<InvoiceFilter> {

    @SerializedName("active")
    private Boolean active;

    @SerializedName("customer_id")
    private String customerId;

    @SerializedName("flg_received")
    private Boolean flgReceived;

    @SerializedName("payment_method_id")
    private String paymentMethodId;

    /**
     * Separate from paymentMethodId; both can be set at once, and this class does not check that
     * they differ.
     */
    @SerializedName("ignore_payment_method_id")
    private String ignorePaymentMethodId;

    @SerializedName("flg_billing")
    private Boolean flgBilling;

    @SerializedName("due_date_start")
    private String dueDateStart;

    @SerializedName("due_date_end")
    private String dueDateEnd;

    @SerializedName("display_grouped")
    private Boolean displayGrouped;

    @SerializedName("disabled")
    private Boolean disabled;

    /**
     * Kept apart from disabled, so a request may carry both values independently.
     */
    @SerializedName("only_disabled")
    private Boolean onlyDisabled;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public Boolean getActive() {
        return active;
    }

    public Boolean getFlgReceived() {
        return flgReceived;
    }

    public void setFlgReceived(Boolean flgReceived) {
        this.flgReceived = flgReceived;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public String getIgnorePaymentMethodId() {
        return ignorePaymentMethodId;
    }

    public void setIgnorePaymentMethodId(String ignorePaymentMethodId) {
        this.ignorePaymentMethodId = ignorePaymentMethodId;
    }

    public Boolean getFlgBilling() {
        return flgBilling;
    }

    public String getDueDateStart() {
        return dueDateStart;
    }

    public String getDueDateEnd() {
        return dueDateEnd;
    }

    public Boolean getDisplayGrouped() {
        return displayGrouped;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public Boolean getOnlyDisabled() {
        return onlyDisabled;
    }
}
