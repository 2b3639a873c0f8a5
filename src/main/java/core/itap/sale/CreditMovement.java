/*
 * Converts a credit movement received as JSON into a CustomerCredit record via toMovement. The
 * movement type label sets both the operation and the sign of the value, and the customer argument
 * contributes only its current credit balance as text.
 */
package core.itap.sale;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.model.JsonModel;
import core.data.model.customer.CustomerCredit;
import core.enums.StockOperation;
import core.integration4.PaymentType;

public class CreditMovement implements JsonModel<CreditMovement> {

	@SerializedName("movement_type")
	@Validate(required = true)
	private String movementType;

	@SerializedName("value")
	@Validate(required = true)
	private Double value;

	@SerializedName("date")
	private String date;

	@SerializedName("local")
	private String location;


	/* Getters and Setters */

	public String getMovementType() {
		return movementType;
	}

	public void setMovementType(String movementType) {
		this.movementType = movementType;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}


	/* Custom methods */

	public CustomerCredit toMovement(Customer customer) {
		CustomerCredit movement = new CustomerCredit();

		var paymentType = PaymentType.fromLabel(this.getMovementType());
		// Only a REMOVE type yields DEC and a negated value; any other result of fromLabel yields
		// ADD.
		boolean isRemove = (PaymentType.REMOVE == paymentType);

		movement.setOperation((isRemove ? StockOperation.DEC : StockOperation.ADD).toString());

		if(this.getDate() != null) {
			// Converte a data ISO (UTC) recebida para o formato local.
			movement.setDate(FormatUtils.formatDateTime(FormatUtils.parseIsoSecondsUtc(this.getDate())));
		}
		// The text is the customer's credit from CreditInfo, not this movement's value, and stays
		// null without credit info or credit.
		var creditNumber = ((customer.getCredit() == null) ? null : customer.getCredit().getCredit());
		movement.setValueText((creditNumber == null)? null : creditNumber.toString());
		movement.setSync(false);
		if(this.getValue() != null) {
			// Example: a REMOVE of 25.0 is stored as -25.0; a null value leaves the movement value
			// unset.
			movement.setValue(isRemove ? (this.getValue() * -1d) : this.getValue());
		}
		return movement;
	}

}
