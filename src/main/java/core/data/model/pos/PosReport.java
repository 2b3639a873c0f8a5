package core.data.model.pos;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Resultado operacional de um movimento de caixa, calculado pela agregação do PDV com as suas vendas.
 */
public class PosReport implements JsonModel<PosReport> {

    @SerializedName("billing")
    private String grossRevenue;

    @SerializedName("open_value")
    private String openingValue;

    @SerializedName("pick")
    private String withdrawals;

    @SerializedName("change")
    private String reinforcements;

    @SerializedName("dec_customer_credit")
    private String customerCreditRemoval;

    @SerializedName("add_customer_credit")
    private String customerCreditAddition;

    @SerializedName("income_received")
    private String revenue;

    @SerializedName("sale_devolution")
    private String returns;

    @SerializedName("delivery_tax")
    private String deliveryFee;

    @SerializedName("tax_value")
    private String serviceFee;

    @SerializedName("discount")
    private String discount;

    @SerializedName("operational_result")
    private String operationalResult;

    public String getGrossRevenue() {
        return grossRevenue;
    }

    public String getOpeningValue() {
        return openingValue;
    }

    public String getWithdrawals() {
        return withdrawals;
    }

    public String getReinforcements() {
        return reinforcements;
    }

    public String getCustomerCreditRemoval() {
        return customerCreditRemoval;
    }

    public String getCustomerCreditAddition() {
        return customerCreditAddition;
    }

    public String getRevenue() {
        return revenue;
    }

    public String getReturns() {
        return returns;
    }

    public String getDeliveryFee() {
        return deliveryFee;
    }

    public String getServiceFee() {
        return serviceFee;
    }

    public String getDiscount() {
        return discount;
    }

    public String getOperationalResult() {
        return operationalResult;
    }

    public PosReport fromJson(String json) {
        return fromJson2(json);
    }
}
