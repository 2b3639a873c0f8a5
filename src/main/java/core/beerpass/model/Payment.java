/*
 * Builds the payment or discount payload sent to the tap integration, from a customer and an
 * invoice payment or from a Sale. Both builders fill the fields, run isValid and throw an
 * IntegrationException when it fails, so any returned object has passed validation. The value is
 * kept as decimal text, and the payment type is a label taken from PaymentMethod.
 */
package core.beerpass.model;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import com.google.gson.annotations.SerializedName;
import core.beerpass.PaymentMethod;
import core.enums.FieldType;
import core.integration3.IntegrationException;
import core.model.JsonModel;
import java.math.BigDecimal;

public class Payment implements JsonModel<Payment> {

    @SerializedName("document")
    @Validate(required = true, minLength = 7)
    private String document;
    @SerializedName("rfid")
    private String rfid;
    /**
     * Text that isValid parses with BigDecimal, so a non-numeric value makes validation throw
     * NumberFormatException instead of returning false.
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

    /**
     * Document and device id come from the customer, and the value from the payment's installments
     * total. With remove set, the type is the remove method's toString instead of a card label.
     * The motive is stored as given, null included.
     */
    public Payment fromPayment(core.invoice.model.Payment payment, Customer customer, String motive, boolean remove) throws IntegrationException {
        setDocument(customer.getSubtitle());
        setRfid(customer.getDeviceId());
        setValue(payment.getInstallmentsTotal());
        if (remove) {
            setTypePayment(PaymentMethod.REMOVE.toString());
        } else {
            setTypePayment(PaymentMethod.labelForCardType(payment.getPaymentType()));
        }
        setMotive(motive);
        if (!isValid()) {
            throw new IntegrationException("Pagamento inv\u00e1lido para a integra\u00e7\u00e3o BEERPASS.");
        }
        return this;
    }

    /**
     * Turns a Sale's discount into a bonus payment. The discount passes through
     * doubleToDecimalOrZero, and any resulting value of zero or less fails isValid and throws.
     */
    public Payment fromDiscount(Sale beerSale) throws IntegrationException {
        setDocument(beerSale.getDocument());
        setRfid(beerSale.getRfid());
        setValue(FormatUtils.doubleToDecimalOrZero(beerSale.getDiscount()).toPlainString());
        setTypePayment(PaymentMethod.BONUS.getLabel());
        if (!isValid()) {
            throw new IntegrationException("Desconto inv\u00e1lido para a integra\u00e7\u00e3o BEERPASS.");
        }
        return this;
    }

    /**
     * Needs a device id or a document, a non-empty type and a strictly positive value. For
     * example, "0" and "-1" fail while "0.01" passes.
     */
    @Override
    public boolean isValid() {
        if ((rfid == null || rfid.isEmpty()) && (document == null || document.isEmpty())) {
            return false;
        }
        if (typePayment == null || typePayment.isEmpty()) {
            return false;
        }
        if (value == null || new BigDecimal(value).signum() < 1) {
            return false;
        }
        return true;
    }

}
