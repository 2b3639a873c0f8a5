package core.beerpass.model.sale;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.model.JsonModel;
import core.enums.FieldType;

/**
 * Sale product model measured in millilitres.
 */
public class MillilitreSaleProduct extends SaleProduct implements JsonModel<MillilitreSaleProduct> {
	/**
	 * Stored in millilitres; getQuantity and setQuantity expose litres, so callers never see this
	 * raw value.
	 */
	@SerializedName("ml")
	@Validate(required = true, type = FieldType.DOUBLE)
	private Double milliliters;

	/**
	 * Returns the quantity value converted from milliliters to liters as a plain
	 * decimal string.
	 *
	 * @return liters value as string or {@code null} when milliliters are not set
	 */
	@Override
	public String getQuantity() {
		if (milliliters == null) {
			return null;
		}
		// Converts millilitres to litres. For example, 500 ml gives 0.5.
		return FormatUtils.doubleToDecimalOrZero(milliliters)
				.multiply(FormatUtils.parseDecimalOrZero("0.001"))
				.toPlainString();
	}

	/**
	 * Sets the stored milliliters value converted from the given liters string.
	 *
	 * @param quantity liters value as string (may be {@code null} or empty)
	 */
	@Override
	public void setQuantity(String quantity) {
		// This is the inverse of getQuantity: "0.33" litres is stored as 330 ml. Null or empty
		// clears the field rather than storing zero.
		this.milliliters = quantity != null && !quantity.isEmpty()
				? FormatUtils.parseDecimalOrZero(quantity)
						.multiply(FormatUtils.integerToDecimalOrZero(1000))
						.doubleValue()
				: null;
	}

	/**
	 * Returns the stored unit price multiplied by 1000.
	 *
	 * @return converted unit price as string or {@code null} when unavailable
	 */
	@Override
	public String getUnitPrice() {
		String unitPrice = super.getUnitPrice();
		if (unitPrice == null || unitPrice.isEmpty()) {
			return null;
		}

		// Scaled by 1000 to match the litre quantity, so quantity times unit price is unchanged.
		// For example, 500 ml at 0.02 gives 0.5 × 20 = 10.
		return FormatUtils.parseDecimalOrZero(unitPrice)
				.multiply(FormatUtils.integerToDecimalOrZero(1000))
				.toPlainString();
	}

	@Override
	public boolean isValid() {
		if (!this.hasSku()) {
			return false;
		}

		// A zero or negative volume fails validation, which makes the read methods throw.
		if (!FormatUtils.isPositiveDouble(this.milliliters)) {
			return false;
		}

		return true;
	}

}
