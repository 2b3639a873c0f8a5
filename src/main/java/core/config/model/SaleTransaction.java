/*
 * Records a sale transaction with its point-of-sale status and id, app id, sale id, sat id,
 * payments and an exchange value, all of them settable. isValid requires non-empty sale and status
 * ids and asks each payment to validate itself.
 */
package core.config.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import core.invoice.model.Payment;

import java.util.ArrayList;
import java.util.List;

public class SaleTransaction implements JsonModel<SaleTransaction> {

    @SerializedName("pos_status_id")
    private String posStatusId;

    @SerializedName("pos_id")
    private String posId;

    @SerializedName("app_id")
    private Integer appId;

    @SerializedName("sale_id")
    private String saleId;

    @SerializedName("sat_id")
    private String satId;

    @SerializedName("payments")
    private List<Payment> payments;

    /**
     * exchange is kept as text, and nothing here parses it.
     */
    @SerializedName("exchange")
    private String exchange;

    public SaleTransaction() {
    }

    public String getPosStatusId() {
        return posStatusId;
    }

    public void setPosStatusId(String posStatusId) {
        this.posStatusId = posStatusId;
    }

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public Integer getAppId() {
        return appId;
    }

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public String getSaleId() {
        return saleId;
    }

    public void setSaleId(String saleId) {
        this.saleId = saleId;
    }

    public String getSatId() {
        return satId;
    }

    public void setSatId(String satId) {
        this.satId = satId;
    }

    /**
     * When the field is null, a new empty list is returned without being stored, so items added to
     * it are lost. Use setPayments to attach a list.
     */
    public List<Payment> getPayments() {
        return payments == null ? new ArrayList<>() : payments;
    }

    public void setPayments(List<Payment> payments) {
        this.payments = payments;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    @Override
    public boolean isValid() {
        boolean result = true;

        // posId, appId, satId and exchange are not checked here.
        if (getSaleId() == null || getSaleId().isEmpty())
            return false;

        if (getPosStatusId() == null || getPosStatusId().isEmpty())
            return false;

        // A transaction with no payments passes, since getPayments yields an empty list. A null
        // element in the list would throw NullPointerException.
        for (Payment payment : getPayments()) {
            if (!payment.isValid())
                return false;
        }

        return result;
    }

}
