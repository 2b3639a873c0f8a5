/*
 * Carries one fiscal invoice record as a flat set of exported string fields under snake_case JSON
 * names, covering emitter, customer, status, dates and XML payloads. Status helpers compare
 * fiscalStatus with the toString form of ProcessingStatus values, and getKey exposes the invoice
 * key as the record key. The creation and update timestamps have no setters: they are written only
 * by the stamp methods, which format the current system time through FormatUtils. The
 * requireInstance and getOriginal overrides call those methods and return the same object.
 */
package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import core.annotations.ExportedField;
import core.enums.ProcessingStatus;
import core.model.JsonModel;
import exceptions.ApiException;
import app.system.FormatUtils;

import java.util.Date;

public class FiscalInvoice implements JsonModel<FiscalInvoice> {

    @SerializedName("message")
    @ExportedField
    private String message;

    @SerializedName("nfe_id")
    @ExportedField
    private String nfeId;

    /**
     * Holds the status text that isTransmittedOrContingency and isCanceled compare
     * case-sensitively with ProcessingStatus toString values, so it must be set before either is
     * called.
     */
    @SerializedName("fiscal_status")
    @ExportedField
    private String fiscalStatus;

    @SerializedName("invoice_number")
    @ExportedField
    private String invoiceNumber;

    @SerializedName("invoice_serie")
    @ExportedField
    private String invoiceSerie;

    @SerializedName("sale_number")
    @ExportedField
    private String saleNumber;

    @SerializedName("emission_environment")
    @ExportedField
    private String emissionEnvironment;
    
    @SerializedName("emission_date")
    @ExportedField
    private String emissionDate;
    
    /**
     * Kept as text; isEmissionTypeNine tests it against the literal "9".
     */
    @SerializedName("emission_type")
    @ExportedField
    private String emissionType;

    /**
     * Also returned by getKey, the JsonModel key override, so a record without it has a null key.
     */
    @SerializedName("invoice_key")
    @ExportedField
    private String invoiceKey;

    @SerializedName("customer_name")
    @ExportedField
    private String customerName;

    @SerializedName("customer_cpf")
    @ExportedField
    private String customerCpf;

    @SerializedName("customer_cnpj")
    @ExportedField
    private String customerCnpj;

    @SerializedName("url_qrcode")
    @ExportedField
    private String urlQrcode;

    @SerializedName("seller")
    @ExportedField
    private String seller;

    @SerializedName("tributes")
    @ExportedField
    private String tributes;

    @SerializedName("law")
    @ExportedField
    private String law;

    @SerializedName("additional_information")
    @ExportedField
    private String additionalInformation;

    @SerializedName("cnpj")
    @ExportedField
    private String cnpj;

    @SerializedName("emitter_street")
    @ExportedField
    private String emitterStreet;

    @SerializedName("emitter_city")
    @ExportedField
    private String emitterCity;

    @SerializedName("emitter_trade_name")
    @ExportedField
    private String emitterTradeName;

    @SerializedName("emitter_number")
    @ExportedField
    private String emitterNumber;

    @SerializedName("emitter_name")
    @ExportedField
    private String emitterName;

    @SerializedName("emitter_state")
    @ExportedField
    private String emitterState;

    @SerializedName("inscricao_estadual")
    @ExportedField
    private String inscricaoEstadual;

    /**
     * Both XML payloads are held as plain strings; nothing in this class parses or checks them.
     */
    @SerializedName("xml")
    @ExportedField
    private String xml;

    @SerializedName("xml_cancel")
    @ExportedField
    private String xmlCancel;
    
    @SerializedName("type")
    @ExportedField
    private String type;

    @SerializedName("promotion")
    @ExportedField
    private String promotion;

    /**
     * Blank or missing text here makes hasCancellationDate false, whatever fiscalStatus says.
     */
    @SerializedName("cancellation_date")
    @ExportedField
    private String cancellationDate;
    
    /**
     * Apart from being read from JSON, createdAt and updatedAt are only written by the stamp
     * methods below, as FormatUtils.formatDateTimeMillis text.
     */
    @SerializedName("created_at")
    @ExportedField
    private String createdAt;
    
    @SerializedName("updated_at")
    @ExportedField
    private String updatedAt;

    @Override
    public String getKey() {
        return getInvoiceKey();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNfeId() {
        return nfeId;
    }

    public void setNfeId(String nfeId) {
        this.nfeId = nfeId;
    }
    
    public String getFiscalStatus() {
        return fiscalStatus;
    }

    public void setFiscalStatus(String fiscalStatus) {
        this.fiscalStatus = fiscalStatus;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getInvoiceSerie() {
        return invoiceSerie;
    }

    public void setInvoiceSerie(String invoiceSerie) {
        this.invoiceSerie = invoiceSerie;
    }

    public String getSaleNumber() {
        return saleNumber;
    }

    public void setSaleNumber(String saleNumber) {
        this.saleNumber = saleNumber;
    }

    public String getEmissionEnvironment() {
        return emissionEnvironment;
    }

    public void setEmissionEnvironment(String emissionEnvironment) {
        this.emissionEnvironment = emissionEnvironment;
    }

    public String getEmissionDate() {
        return emissionDate;
    }

    public void setEmissionDate(String emissionDate) {
        this.emissionDate = emissionDate;
    }

    public String getEmissionType() {
        return emissionType;
    }

    public void setEmissionType(String emissionType) {
        this.emissionType = emissionType;
    }
    
    /**
     * The constant sits on the left of equals, so a null emission type gives false instead of
     * throwing.
     */
    public boolean isEmissionTypeNine() {
        return "9".equals(getEmissionType());
    }

    public String getInvoiceKey() {
        return invoiceKey;
    }

    public void setInvoiceKey(String invoiceKey) {
        this.invoiceKey = invoiceKey;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerCpf() {
        return customerCpf;
    }

    public void setCustomerCpf(String customerCpf) {
        this.customerCpf = customerCpf;
    }

    public String getCustomerCnpj() {
        return customerCnpj;
    }

    public void setCustomerCnpj(String customerCnpj) {
        this.customerCnpj = customerCnpj;
    }

    public String getUrlQrcode() {
        return urlQrcode;
    }

    public void setUrlQrcode(String urlQrcode) {
        this.urlQrcode = urlQrcode;
    }

    public String getSeller() {
        return seller;
    }

    public void setSeller(String seller) {
        this.seller = seller;
    }

    public String getTributes() {
        return tributes;
    }

    public void setTributes(String tributes) {
        this.tributes = tributes;
    }

    public String getLaw() {
        return law;
    }

    public void setLaw(String law) {
        this.law = law;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getEmitterStreet() {
        return emitterStreet;
    }

    public void setEmitterStreet(String emitterStreet) {
        this.emitterStreet = emitterStreet;
    }

    public String getEmitterCity() {
        return emitterCity;
    }

    public void setEmitterCity(String emitterCity) {
        this.emitterCity = emitterCity;
    }

    public String getEmitterTradeName() {
        return emitterTradeName;
    }

    public void setEmitterTradeName(String emitterTradeName) {
        this.emitterTradeName = emitterTradeName;
    }

    public String getEmitterNumber() {
        return emitterNumber;
    }

    public void setEmitterNumber(String emitterNumber) {
        this.emitterNumber = emitterNumber;
    }

    public String getEmitterName() {
        return emitterName;
    }

    public void setEmitterName(String emitterName) {
        this.emitterName = emitterName;
    }

    public String getEmitterState() {
        return emitterState;
    }

    public void setEmitterState(String emitterState) {
        this.emitterState = emitterState;
    }

    public String getInscricaoEstadual() {
        return inscricaoEstadual;
    }

    public void setInscricaoEstadual(String inscricaoEstadual) {
        this.inscricaoEstadual = inscricaoEstadual;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getXmlCancel() {
        return xmlCancel;
    }

    public void setXmlCancel(String xmlCancel) {
        this.xmlCancel = xmlCancel;
    }
    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPromotion() {
        return promotion;
    }

    public void setPromotion(String promotion) {
        this.promotion = promotion;
    }
    
    /**
     * Returns the text last set by stampCreatedAndUpdated or read from JSON; touchUpdatedAt and
     * stampUpdatedAt leave it unchanged.
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Sets only updatedAt to the current time and returns this for chaining, with the same effect
     * as stampUpdatedAt.
     */
    public FiscalInvoice touchUpdatedAt() {
        updatedAt = FormatUtils.formatDateTimeMillis(new Date(System.currentTimeMillis()));
        return this;
    }

    /**
     * Reads the clock once and copies that text into updatedAt, so both stamps are equal strings;
     * calling it again overwrites an existing createdAt.
     */
    public FiscalInvoice stampCreatedAndUpdated() {
        createdAt = FormatUtils.formatDateTimeMillis(new Date(System.currentTimeMillis()));
        updatedAt = createdAt;
        return this;
    }

    /**
     * Refreshes updatedAt and leaves createdAt as it was.
     */
    public FiscalInvoice stampUpdatedAt() {
        updatedAt = FormatUtils.formatDateTimeMillis(new Date(System.currentTimeMillis()));
        return this;
    }
    
    /**
     * equals is called on the field, so a null fiscalStatus throws NullPointerException; otherwise
     * the result is true only for the TRANSMITTED or CONTINGENCY text.
     */
    public boolean isTransmittedOrContingency() {
        return fiscalStatus.equals(ProcessingStatus.TRANSMITTED.toString()) || fiscalStatus.equals(ProcessingStatus.CONTINGENCY.toString());
    }
    
    /**
     * Same null rule as above; true only for the CANCELED text.
     */
    public boolean isCanceled() {
        return fiscalStatus.equals(ProcessingStatus.CANCELED.toString());
    }
    
    public String getCancellationDate() {
        return cancellationDate;
    }
    
    public void setCancellationDate(String cancellationDate) {
        this.cancellationDate = cancellationDate;
    }
    
    /**
     * True when FormatUtils.isEmptyText does not treat the cancellation date as empty; the string
     * is never parsed as a date.
     */
    public boolean hasCancellationDate() {
        return !FormatUtils.isEmptyText(getCancellationDate());
    }

    /**
     * Stamps updatedAt on this object and returns it; no new instance is made and this body throws
     * no ApiException.
     */
    @Override
    public FiscalInvoice requireInstance() throws ApiException {
        return stampUpdatedAt();
    }

    /**
     * Returns this same object, not a copy, after resetting both createdAt and updatedAt to now,
     * so each call moves createdAt forward.
     */
    @Override
    public FiscalInvoice getOriginal() {
        return stampCreatedAndUpdated();
    }
}
