/*
 * Builds the payment sent to ITAP from a checkout payment and the customer, and refuses to return
 * one that fails isValid. fillFromCheckout copies the customer's document and device, the
 * installments total and a payment type label, with cancellations forced to the REMOVE type.
 */
package core.itap.sale;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import core.model.JsonModel;
import core.integration3.IntegrationException;
import core.integration4.PaymentType;

import java.math.BigDecimal;

import static core.enums.FieldType.DOUBLE;

public class Payment implements JsonModel<Payment> {

	@SerializedName("document")
	@Validate(required = true, minLength = 7)
	private String document;

	@SerializedName("rfid")
	private String rfid;

	@SerializedName("value")
	@Validate(required = true, type = DOUBLE)
	private String value;

	@SerializedName("type_payment")
	@Validate(required = true)
	private String typePayment;

	@SerializedName("motive")
	private String motive;


	/* Getters and Setters */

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


	/* Custom methods */

	public Payment fillFromCheckout(core.invoice.model.Payment source, Customer customer, String motive, boolean forCancelation)
	throws IntegrationException {
		this.setDocument(customer.getSubtitle());
		this.setRfid(customer.getDeviceId());
		this.setValue(source.getInstallmentsTotal());
		if(forCancelation) {
			// A cancellation sends REMOVE whatever the original payment type was.
			this.setTypePayment(PaymentType.REMOVE.toString());
		} else {
			this.setTypePayment(PaymentType.labelOf(source.getPaymentType()));
		}
		this.setMotive(motive);
		// Validation runs after every field is set, so an invalid payment raises
		// IntegrationException instead of being returned.
		if(!this.isValid()) {
			throw new IntegrationException("Pagamento inválido para a integração ITAP.");
		}
		return this;
	}

	@Override
	public boolean isValid() {
		// Either the device or the document identifies the customer; if both are empty, the
		// payment fails.
		if(((rfid == null) || rfid.isEmpty()) && ((document == null) || document.isEmpty())) {
			return false;
		}
		if((typePayment == null) || typePayment.isEmpty()) {
			return false;
		}
		// The text value is parsed as a BigDecimal and must be positive: "12.50" passes, "0.00"
		// and "-5" fail, and text that is not a number makes the constructor throw
		// NumberFormatException.
		return (value != null) && (new BigDecimal(value).signum() >= 1);
	}

}
