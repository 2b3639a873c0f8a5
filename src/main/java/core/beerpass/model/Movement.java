/*
 * Represents one credit movement from the tap integration and converts it into an internal
 * customer-credit entry. toCustomerCredit picks the stock operation from the movement type label
 * and reformats the ISO date with offset. It also records the customer's current credit as text
 * next to the signed value.
 */
package core.beerpass.model;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import com.google.gson.annotations.SerializedName;
import core.beerpass.PaymentMethod;
import core.enums.StockOperation;
import core.model.JsonModel;

public class Movement implements JsonModel<Movement>{
    @SerializedName("movement_type")
    @Validate(required = true)
    private String movementType;
    @SerializedName("value")
    @Validate(required = true)
    private Double value;
    @SerializedName("date")
    private String date;
    @SerializedName("local")
    private String local;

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

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    /**
     * Builds a new CustomerCredit with its update flag cleared. A movement whose label maps to the
     * remove payment method becomes a DEC operation with a negated value; every other label
     * becomes ADD. Example: the remove label with value 15.0 gives DEC and -15.0.
     */
    public core.data.model.customer.CustomerCredit toCustomerCredit(Customer customer) {
        core.data.model.customer.CustomerCredit clone = new core.data.model.customer.CustomerCredit();
        boolean removePay = PaymentMethod.REMOVE == PaymentMethod.fromLabel(getMovementType());
        clone.setOperation((removePay ? StockOperation.DEC : StockOperation.ADD).toString());
        if (getDate() != null) {
            clone.setDate(FormatUtils.formatDateTime(FormatUtils.parseIsoWithOffset(getDate())));
        }
        // The previous credit comes from the customer's nested credit info and stays null when
        // either the info or its amount is missing.
        Double oldCredit = customer.getCredit() == null ? null : customer.getCredit().getCredit();
        clone.setCreditText(oldCredit == null ? null : oldCredit.toString());
        clone.setFlagUpdate(false);
        if (getValue() != null) {
            clone.setValue(removePay ? getValue() * -1d : getValue());
        }
        return clone;
    }
}
