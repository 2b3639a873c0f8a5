/*
 * Read-only view of a company's configuration as parsed from JSON. Getters supply defaults for a
 * few absent values: the document for a missing cnpj, 0 for the coupon expiration period and "N"
 * for its unit. With no setters, fields are filled only by deserialization.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import app.system.FormatUtils;

public class CompanyConfig implements JsonModel<CompanyConfig> {

    @SerializedName("hash")
    private String hash;

    @SerializedName("schema")
    private String schema;

    @SerializedName("login_code")
    private String loginCode;

    @SerializedName("company_id")
    private String companyId;

    @SerializedName("document")
    private String document;

    @SerializedName("cnpj")
    private String cnpj;

    @SerializedName("company_legal_name")
    private String companyLegalName;

    @SerializedName("company_name")
    private String companyName;

    @SerializedName("phone")
    private String phone;

    @SerializedName("admin_password")
    private String adminPassword;

    @SerializedName("state_register")
    private String stateRegister;

    /**
     * Primitive flags stay false when their keys are missing from the JSON.
     */
    @SerializedName("flg_consumption_coupon")
    private boolean flgConsumptionCoupon;

    /**
     * Boxed so an absent value is held as null; the getter turns it into 0.
     */
    @SerializedName("consumption_coupon_expiration_period")
    private Integer consumptionCouponExpirationPeriod;

    @SerializedName("consumption_coupon_expiration_period_unity")
    private String consumptionCouponExpirationPeriodUnity;

    @SerializedName("flg_customer_billing_setup")
    private boolean flgCustomerBillingSetup;


    public String getHash() {
        return hash;
    }

    public String getSchema() {
        return schema;
    }

    public String getLoginCode() {
        return loginCode;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getDocument() {
        return document;
    }

    /**
     * Returns document when cnpj is empty, so callers get a value whenever either key was sent.
     * For example, cnpj "" and document "123" yields "123".
     */
    public String getCnpj() {
        if (FormatUtils.isEmptyText(cnpj)) {
            return document;
        }

        return cnpj;
    }

    public String getCompanyLegalName() {
        return companyLegalName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getPhone() {
        return phone;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public String getStateRegister() {
        return stateRegister;
    }

    public boolean isFlgConsumptionCoupon() {
        return flgConsumptionCoupon;
    }

    /**
     * Never returns null: an absent period reads as 0, so callers may unbox directly.
     */
    public Integer getConsumptionCouponExpirationPeriod() {
        return this.consumptionCouponExpirationPeriod == null ? 0 : this.consumptionCouponExpirationPeriod;
    }

    /**
     * An absent unit reads as "N".
     */
    public String getConsumptionCouponExpirationPeriodUnity() {
        return this.consumptionCouponExpirationPeriodUnity == null ? "N" : this.consumptionCouponExpirationPeriodUnity;
    }

    public boolean isFlgCustomerBillingSetup() {
        return flgCustomerBillingSetup;
    }
}
