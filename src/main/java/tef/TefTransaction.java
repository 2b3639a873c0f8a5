/*
 * Holds the outcome of one TEF payment as plain fields: identifiers, card and authorization
 * details, amount, status, error and the two receipt texts. A gateway fills it and TefManager
 * exposes it through getTransaction. Whether a transaction is present decides the result of
 * sendPayment, runOperation and confirmTransaction. Every accessor reads or writes its field
 * directly, except the extra-fields list, which is created on first read.
 */
package tef;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import tef.model.GatewayType;
import tef.model.PaymentMethod;

public class TefTransaction {
    private GatewayType gatewayType;
    private Date timestamp;
    private String receiptId;
    private String authorization;
    /**
     * status, errorCode and errorMessage are free text set by the gateway; nothing here checks
     * them against each other.
     */
    private String status;
    private String errorCode;
    private String errorMessage;
    private PaymentMethod paymentMethod;
    private String merchantId;
    private String terminalId;
    private String installments;
    private String cardMask;
    private String bankName;
    private String cardBrand;
    private String nsu;
    private String holderDocument;
    private String cardHolder;
    /**
     * Boxed, so null means no amount was set.
     */
    private Double amount;
    private String authCode;
    /**
     * Receipt texts for the customer and merchant copies, stored as given.
     */
    private String customerReceipt;
    private String merchantReceipt;
    private String message;
    /**
     * Each entry is a map of string pairs; the list starts as null and is created on first read.
     */
    private List<Map<String, String>> extraFields;

    public GatewayType getGatewayType() {
        return gatewayType;
    }

    public void setGatewayType(GatewayType gatewayType) {
        this.gatewayType = gatewayType;
    }

    public String getAuthorization() {
        return this.authorization;
    }

    public void setAuthorization(final String auth) {
        this.authorization = auth;
    }

    public String getNsu() {
        return this.nsu;
    }

    public void setNsu(final String nsu) {
        this.nsu = nsu;
    }

    public String getCardBrand() {
        return this.cardBrand;
    }

    public void setCardBrand(final String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public String getReceiptId() {
        return this.receiptId;
    }

    public void setReceiptId(final String receiptId) {
        this.receiptId = receiptId;
    }

    public Double getAmount() {
        return this.amount;
    }

    public void setAmount(final Double amount) {
        this.amount = amount;
    }

    public String getInstallments() {
        return this.installments;
    }

    public void setInstallments(final String installments) {
        this.installments = installments;
    }

    public String getCardHolder() {
        return this.cardHolder;
    }

    public void setCardHolder(final String cardHolder) {
        this.cardHolder = cardHolder;
    }

    public PaymentMethod getPaymentMethod() {
        return this.paymentMethod;
    }

    public void setPaymentMethod(final PaymentMethod method) {
        this.paymentMethod = method;
    }

    public String getMerchantId() {
        return this.merchantId;
    }

    public void setMerchantId(final String id) {
        this.merchantId = id;
    }

    public String getTerminalId() {
        return this.terminalId;
    }

    public void setTerminalId(final String id) {
        this.terminalId = id;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    /**
     * Stores the given Date object itself, so later changes to it show through getTimestamp.
     */
    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }


    public String getStatus() {
        return this.status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(final String code) {
        this.errorCode = code;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(final String message) {
        this.errorMessage = message;
    }

    public String getCustomerReceipt() {
        return this.customerReceipt;
    }

    public void setCustomerReceipt(final String receipt) {
        this.customerReceipt = receipt;
    }

    public String getMerchantReceipt() {
        return this.merchantReceipt;
    }

    public void setMerchantReceipt(final String receipt) {
        this.merchantReceipt = receipt;
    }

    public String getCardMask() {
        return this.cardMask;
    }

    public void setCardMask(final String mask) {
        this.cardMask = mask;
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public void setAuthCode(final String code) {
        this.authCode = code;
    }

    public String getBankName() {
        return this.bankName;
    }

    public void setBankName(final String bankName) {
        this.bankName = bankName;
    }

    public String getHolderDocument() {
        return this.holderDocument;
    }

    public void setHolderDocument(final String holderDocument) {
        this.holderDocument = holderDocument;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    /**
     * Never returns null: a missing list is replaced with an empty ArrayList. The live list is
     * returned, so callers can add entries to it directly.
     */
    public List<Map<String, String>> getExtraFields() {
        if (this.extraFields == null) {
            this.setExtraFields(new ArrayList<>());
        }
        return this.extraFields;
    }

    /**
     * Accepts only an ArrayList. Passing null clears the field, and the next getExtraFields call
     * creates a fresh empty list.
     */
    public void setExtraFields(final ArrayList<Map<String, String>> extraFields) {
        this.extraFields = extraFields;
    }
}
