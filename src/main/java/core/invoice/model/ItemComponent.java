/*
 * Prices one attribute or additional slot of a sale item from a charge mode, a charge-from start,
 * a minimum and a unit value, each held as a nullable Double and read as BigDecimal. getRange
 * derives a count from min and the shifted start, and getAdjustedValue multiplies the unit value
 * by that count for cumulative charging. isValueAbove lets callers keep the lowest value seen.
 */
package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import core.enums.ApportionmentMethod;
import app.system.FormatUtils;

import java.math.BigDecimal;

public class ItemComponent {

    @SerializedName(value = "attribute_id")
    private String attributeId;

    @SerializedName(value = "option_id")
    private String optionId;

    @SerializedName(value = "charge")
    private String charge;

    @SerializedName(value = "charge_from")
    private Double chargeFrom;

    @SerializedName(value = "min")
    private Double min;

    @SerializedName(value = "value")
    private Double value;

    public String getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(String attributeId) {
        this.attributeId = attributeId;
    }

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public String getCharge() {
        return charge;
    }

    public void setCharge(String charge) {
        this.charge = charge;
    }

    /**
     * Example: a start of 2 reads as 3 while 0 stays 0, so with min 5 the range is 2 or 5.
     */
    public BigDecimal getChargeFrom() {
        BigDecimal result = FormatUtils.doubleToDecimalOrZero(chargeFrom);
        // a non-zero start is shifted by one
        if (!FormatUtils.isZeroDecimal(result)) {
            result = result.add(BigDecimal.ONE);
        }
        return result;
    }

    public void setChargeFrom(Double chargeFrom) {
        this.chargeFrom = chargeFrom;
    }

    public BigDecimal getMin() {
        return FormatUtils.doubleToDecimalOrZero(min);
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public BigDecimal getValue() {
        return FormatUtils.doubleToDecimalOrZero(value);
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public BigDecimal getRange() {
        return getMin().subtract(getChargeFrom());
    }

    /**
     * A null charge is never cumulative because equalsIgnoreCase returns false for null; with a
     * cumulative charge, value 1.5 and range 2 the result is 3.0.
     */
    public BigDecimal getAdjustedValue() {
        BigDecimal result = getValue();
        if (ApportionmentMethod.CUMULATIVE.name().equalsIgnoreCase(getCharge())) {
            result = getRange().multiply(result);
        }
        return result;
    }

    /**
     * True while no value is set, so the first candidate is always taken; after that only a
     * strictly lower candidate passes, so ties keep the earlier one. The cast picks the Object
     * overload of isNull.
     */
    public boolean isValueAbove(BigDecimal value) {
        return FormatUtils.isNull((Object) this.value) || getValue().compareTo(value) > 0;
    }
}
