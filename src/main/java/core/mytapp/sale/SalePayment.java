/*
 * MyTapp payment payload built from an invoice Payment and a Customer. fillFrom copies the
 * customer's document and device id, the payment's installments total and a payment type label. It
 * then throws IntegrationException when isValid fails, so callers get either a filled, valid
 * payload or an exception.
 */
package core.mytapp.sale;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import core.model.JsonModel;
import core.invoice.model.Payment;
import core.enums.FieldType;
import core.integration3.IntegrationException;
import core.tapp.PaymentMethod;

import java.math.BigDecimal;

public class SalePayment implements JsonModel<SalePayment> {

    @SerializedName("document")
    @Validate(required = true, minLength = 7)
    private String document;

    @SerializedName("rfid")
    private String rfid;

    /**
     * The value is kept as decimal text so isValid can read it with BigDecimal.
     */
    @SerializedName("value")
    @Validate(required = true, type = FieldType.DOUBLE)
    private String value;

    @SerializedName("type_payment")
    @Validate(required = true)
    private String typePayment;

    @SerializedName("motive")
    private String motive;

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getRfid() {
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTypePayment() {
        return typePayment;
    }

    public void setTypePayment(String typePayment) {
        this.typePayment = typePayment;
    }

    public String getMotive() {
        return motive;
    }

    public void setMotive(String motive) {
        this.motive = motive;
    }

    public SalePayment fillFrom(Payment payment, Customer customer, String motive, boolean withdraw)
            throws IntegrationException {

        setDocument(customer.getSubtitle());
        setRfid(customer.getDeviceId());
        setValue(payment.getInstallmentsTotal());
        // A withdrawal is sent as the REMOVE method name whatever the payment's own type;
        // otherwise the payment type is converted to its label.
        if (withdraw) {
            setTypePayment(PaymentMethod.REMOVE.toString());
        } else {
            setTypePayment(PaymentMethod.labelOf(payment.getPaymentType()));
        }

        setMotive(motive);

        if (!isValid()) {
            throw new IntegrationException("Pagamento inválido para a integração MYTAPP.");
        }

        return this;
    }

    @Override
    public boolean isValid() {
        // The payload needs an RFID or a document, a non-empty payment type and a positive value.
        if ((this.rfid == null || this.rfid.isEmpty()) && (this.document == null || this.document.isEmpty())) {
            return false;
        }
        if (this.typePayment == null || this.typePayment.isEmpty()) {
            return false;
        }
        // The value must parse to a number above zero: "0" or "-5.00" fail, and non-numeric text
        // makes the BigDecimal constructor throw NumberFormatException.
        if (value == null || new BigDecimal(value).signum() < 1) {
            return false;
        }
        return true;
    }
}
