/*
 * Describes a debit taken from a loyalty account to pay for a point-of-sale purchase. build fills
 * it from the authorization code, the customer's document and tag, the POS Payment total and the
 * caller's action note, and sets the transaction type and negative-balance flag to constants. It
 * then validates and throws IntegrationException when the result is invalid. isValid applies the
 * same limits as the credit payment, and toJson4 serializes through toJsonString.
 */
package core.loyalty;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import core.invoice.model.Payment;
import core.integration3.IntegrationException;

import java.math.BigDecimal;

public class DebitPayment implements JsonModel<DebitPayment> {

    @SerializedName("nrDocumento")
    private String document;

    @SerializedName("idTAG")
    private String tagId;

    @SerializedName("vlValorDebito")
    private Double amount;

    @SerializedName("idTipoTransacao")
    private int transactionType;

    @SerializedName("codAutorizacao")
    private String authorization;

    @SerializedName("stPermiteSaldoNegativo")
    private boolean allowsNegativeBalance;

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

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public boolean isAllowsNegativeBalance() {
        return allowsNegativeBalance;
    }

    public void setAllowsNegativeBalance(boolean allowsNegativeBalance) {
        this.allowsNegativeBalance = allowsNegativeBalance;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public DebitPayment build(String authorization, Payment posPayment, Customer customer, String action) throws IntegrationException {

        setAuthorization(authorization);
        setDocument(customer.getDocument());
        setTagId(customer.getTagId());
        // A null installments total leaves amount null, which fails isValid and makes build throw;
        // otherwise the value passes through BigDecimal into a double.
        setAmount(posPayment.getInstallmentsTotal() == null ? null : new BigDecimal(posPayment.getInstallmentsTotal()).doubleValue());
        // Both settings are constants: every debit built here carries transaction type code 4 and
        // permits a negative balance.
        setTransactionType(4);
        setAllowsNegativeBalance(true);
        setNote(action);

        if (!isValid())
            throw new IntegrationException("Pagamento inválido para a integração EASYCHOPP.");

        return this;
    }

    @Override
    public boolean isValid () {

        // Passes when at least one identifier is usable: a document of 1 to 11 characters or a tag
        // of 1 to 20 characters. For example, an empty document with a 20-character tag passes,
        // while a 12-character document with a null tag fails.
        if ((document == null || document.isEmpty() || document.length() > 11) && (tagId == null || tagId.isEmpty() || tagId.length() > 20))
            return false;

        if (amount == null)
            return false;

        // Authorization is mandatory and capped at 50 characters, while the note may be null but
        // must not exceed 150 characters.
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
