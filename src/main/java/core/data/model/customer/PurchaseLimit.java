package core.data.model.customer;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Limite de compras da categoria de cliente (valor por período, renovado no dia indicado).
 */
public class PurchaseLimit implements JsonModel<PurchaseLimit> {

    @SerializedName("enabled")
    private Boolean enabled;

    @SerializedName("balance")
    private Double balance;

    @SerializedName("amount")
    private Double amount;

    @SerializedName("period")
    private String period;

    @SerializedName("renewal_day")
    private Integer renewalDay;

    //region getters/setters

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setRenewalDay(Integer renewalDay) {
        this.renewalDay = renewalDay;
    }

    //endregion
}
