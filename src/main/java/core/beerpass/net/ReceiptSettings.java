/*
 * Receipt and invoice options read from JSON: an enabled switch, flags for emitting invoices,
 * devolution invoices and printing, a devolution day count, a message and a print point id. Each
 * field has a plain getter and setter that stores whatever is passed, with no defaults or checks.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class ReceiptSettings implements JsonModel<ReceiptSettings> {

    /**
     * Booleans are false when their keys are missing.
     */
    @SerializedName("enabled")
    private boolean enabled;

    @SerializedName("emit_invoice")
    private boolean emitInvoice;

    @SerializedName("emit_devolution_invoice")
    private boolean emitDevolutionInvoice;

    @SerializedName("print_receipt")
    private boolean printReceipt;

    /**
     * Kept as text rather than a number, so any numeric use needs a conversion by the caller,
     * which has to cope with null.
     */
    @SerializedName("devolution_days")
    private String devolutionDays;

    @SerializedName("receipt_message")
    private String receiptMessage;

    /**
     * Null when absent; the setter accepts any string.
     */
    @SerializedName("print_point_id")
    private String printPointId;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEmitInvoice() {
        return emitInvoice;
    }

    public void setEmitInvoice(boolean emitInvoice) {
        this.emitInvoice = emitInvoice;
    }

    public boolean isEmitDevolutionInvoice() {
        return emitDevolutionInvoice;
    }

    public void setEmitDevolutionInvoice(boolean emitDevolutionInvoice) {
        this.emitDevolutionInvoice = emitDevolutionInvoice;
    }

    public boolean isPrintReceipt() {
        return printReceipt;
    }

    public void setPrintReceipt(boolean printReceipt) {
        this.printReceipt = printReceipt;
    }

    public String getDevolutionDays() {
        return devolutionDays;
    }

    public void setDevolutionDays(String devolutionDays) {
        this.devolutionDays = devolutionDays;
    }

    public String getReceiptMessage() {
        return receiptMessage;
    }

    public void setReceiptMessage(String receiptMessage) {
        this.receiptMessage = receiptMessage;
    }

    public String getPrintPointId() {
        return this.printPointId;
    }

    public void setPrintPointId(String printPointId) {
        this.printPointId = printPointId;
    }
}
