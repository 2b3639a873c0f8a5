/*
 * Describes one payment request read from JSON: amount, method, provider, instalments and related
 * ids. isValid accepts it only when the total is a positive decimal, the method id is positive and
 * the count from getInstalmentCount is positive.
 */
package core.config.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

import java.math.BigDecimal;

public class PaymentSetting implements JsonModel<PaymentSetting> {

    @SerializedName("total_value")
    private String totalValue;

    @SerializedName("payment_setting")
    private String paymentSetting;

    @SerializedName("payment_setting_id")
    private String paymentSettingId;

    @SerializedName("pay_method")
    private String payMethod;

    @SerializedName("provider")
    private String provider;

    @SerializedName("payment_method_id")
    private int paymentMethodId;

    @SerializedName("instalments")
    private int instalments;

    @SerializedName("installments")
    private int installments; // takes precedence over "instalments" when positive

    @SerializedName("app_id")
    private Integer appId;

    @SerializedName("tef_app_id")
    private String techAppId;

    @SerializedName("pos_status_id")
    private String posStatusId;

    @SerializedName("addParams")
    private String addParams;

    public PaymentSetting() {
    }

    public String getTotalValue() {
        return totalValue;
    }

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getPaymentSetting() {
        return paymentSetting;
    }

    public String getPaymentSettingId() {
        return paymentSettingId;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * Reads both JSON spellings. With installments 3 and instalments 2 it returns 3. With
     * installments 0 or negative and instalments 2 it returns 2. With both at 0 it returns 0,
     * which isValid rejects.
     */
    public int getInstalmentCount() {
        if (installments > 0) {
            return installments;
        } else {
            return instalments;
        }
    }

    public Integer getAppId() {
        return appId;
    }

    /**
     * Returns techAppId, the field bound to the "tef_app_id" key.
     */
    public String getTefAppId() {
        return techAppId;
    }

    public String getAddParams() {
        return addParams;
    }

    public String getPosStatusId() {
        return posStatusId;
    }

    @Override
    public boolean isValid() {
        boolean result = true;

        // A null total makes the BigDecimal constructor throw NullPointerException, and text such
        // as "abc" throws NumberFormatException. Both are caught, printed and reported as invalid.
        // "0" and "-1" fail the compareTo check, while "0.01" passes.
        try {
            BigDecimal zero = new BigDecimal(0);

            if (new BigDecimal(getTotalValue()).compareTo(zero) <= 0)
                return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        if (getPaymentMethodId() <= 0)
            return false;

        if (getInstalmentCount() <= 0)
            return false;

        return result;
    }

}
