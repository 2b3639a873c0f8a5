/*
 * JSON model of a MyTapp credit movement, holding a movement type label, a value, a date string
 * and a local field. toMovement turns it into an unsynced CustomerCredit record. A type that
 * resolves to PaymentMethod.REMOVE becomes a DEC operation with the value negated; any other type
 * becomes ADD. The balance comes from the given Customer's credit.
 */
package core.mytapp.sale;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.model.JsonModel;
import core.data.model.customer.CustomerCredit;
import core.enums.StockOperation;
import core.tapp.PaymentMethod;

public class CreditMovement implements JsonModel<CreditMovement> {

    @SerializedName(value = "movement_type")
    @Validate(required = true)
    private String movementType;

    @SerializedName(value = "value")
    @Validate(required = true)
    private Double value;

    @SerializedName(value = "date")
    private String date;

    @SerializedName(value = "local")
    private String local;

    public CreditMovement() {
    }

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

    public CustomerCredit toMovement(Customer cust) {
        CustomerCredit movement = new CustomerCredit();

        // fromLabel's result is compared with REMOVE by identity, so every label that does not
        // resolve to REMOVE falls to the ADD branch.
        boolean isRemove = PaymentMethod.REMOVE == PaymentMethod.fromLabel(getMovementType());
        StockOperation op = isRemove ? StockOperation.DEC : StockOperation.ADD;
        movement.setOperation(op.toString());

        // The date string is parsed with seconds precision and written back out through
        // formatDateTime; a null date leaves the record's date unset.
        if (getDate() != null) {
            movement.setDate(FormatUtils.formatDateTime(FormatUtils.parseDateTimeSeconds(getDate())));
        }
        // Balance is the customer's current credit as text, e.g. 25.5 becomes "25.5". It stays
        // null when the customer has no credit object or that object holds a null amount.
        Double balance = cust.getCredit() == null ? null : cust.getCredit().getCredit();
        movement.setBalance(balance == null ? null : balance.toString());
        movement.setSynced(false);

        if (getValue() != null) {
            // Removals are stored as negative values, so a removal of 10.0 is recorded as -10.0,
            // while additions keep their sign; a null value is left unset.
            movement.setValue(isRemove ? getValue() * -1 : getValue());
        }

        return movement;
    }
}
