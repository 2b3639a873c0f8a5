/*
 * Describes a credit posted to a loyalty account after a point-of-sale payment. build fills the
 * instance from the customer's document and tag, the POS Payment's total and payment type, and the
 * caller's authorization code and action note, and marks it paid. It then validates and throws
 * IntegrationException rather than return an invalid object. isValid enforces the length limits on
 * the JSON fields, and toJson4 serializes through toJsonString.
 */
package core.loyalty;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import core.invoice.model.Payment;
import core.integration3.IntegrationException;
import core.easychop.PaymentMethod;

import java.math.BigDecimal;

public class CreditPayment implements JsonModel<CreditPayment> {

    @SerializedName("nrDocumento")
    private String document;

    @SerializedName("idTAG")
    private String tagId;

    @SerializedName("vlValorCredito")
    private Double amount;

    @SerializedName("codAutorizacao")
    private String authorization;

    @SerializedName("stSituacaoPagamento")
    private boolean paid;

    @SerializedName("idFormaPagamento")
    private int paymentMethod;

    @SerializedName("nrCupom")
    private String receipt;

    @SerializedName("dsObservacao")
    private String note;


    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public CreditPayment build(String authorization, Payment posPayment, Customer customer, String action) throws IntegrationException {

        setDocument(customer.getDocument());
        setTagId(customer.getTagId());
        // A null installments total leaves amount null, which isValid rejects, so build throws;
        // otherwise the total passes through BigDecimal and is stored as a double.
        setAmount(posPayment.getInstallmentsTotal() == null ? null : new BigDecimal(posPayment.getInstallmentsTotal()).doubleValue());
        setPaid(true);
        setAuthorization(authorization);
        // The POS payment type is translated into the integration's numeric code by
        // PaymentMethod.codeOf.
        setPaymentMethod(PaymentMethod.codeOf(posPayment.getPaymentType()));
        setNote(action);

        if (!isValid())
            throw new IntegrationException("Pagamento inválido para a integração EASYCHOPP.");

        return this;
    }

    @Override
    public boolean isValid () {

        // Rejects only when neither identifier is usable: a document of 1 to 11 characters or a
        // tag of 1 to 20 characters is enough on its own. For example, a null document with tag
        // "A1" passes, while a 12-character document with an empty tag fails.
        if ((document == null || document.isEmpty() || document.length() > 11) && (tagId == null || tagId.isEmpty() || tagId.length() > 20))
            return false;

        if (amount == null)
            return false;

        // Authorization is required and capped at 50 characters, while the action note may be null
        // but must not exceed 150 characters when present.
        if (authorization == null || authorization.isEmpty() || authorization.length() > 50)
            return false;

        if (note != null && note.length() > 150)
            return false;

        return true;
    }

    @Override
    public String toJson4() {
        return toJsonString();
    }
}
