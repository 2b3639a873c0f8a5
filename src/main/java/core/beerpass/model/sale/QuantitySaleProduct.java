package core.beerpass.model.sale;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.model.JsonModel;
import core.enums.FieldType;

import java.math.BigDecimal;

/**
 * Sale product model for quantity based products/combos.
 * <p>
 * Extends {@link SaleProduct} with a numeric quantity field mapped from the
 * BeerPass "quantity" field.
 * </p>
 */
public class QuantitySaleProduct extends SaleProduct implements JsonModel<QuantitySaleProduct> {

	/**
	 * Mapped from "quantity". The getter and setter convert it to and from text.
	 */
	@SerializedName("quantity")
	@Validate(required = true, type = FieldType.DOUBLE)
	private Double quantity;

	/**
	 * Returns the quantity as a decimal string formatted from the internal
	 * {@link Double}.
	 *
	 * @return quantity as string, or {@code null} when not set
	 */
	@Override
	public String getQuantity() {
		return quantity == null ? null : FormatUtils.formatDoubleText(quantity);
	}

	/**
	 * Sets the quantity parsing the provided string into a {@link Double}.
	 *
	 * @param quantity quantity as string (may be {@code null})
	 */
	@Override
	public void setQuantity(String quantity) {
		// Only null maps to null. An empty string goes through parseDoubleOrZero instead, unlike
		// the millilitre variant.
		this.quantity = quantity == null ? null : FormatUtils.parseDoubleOrZero(quantity);
	}

	@Override
	public boolean isValid() {
		if (!this.hasSku())
			return false;
		// The null test must come first to avoid unboxing null. A BigDecimal built from the double
		// holds its exact value, so a signum below 1 rejects only zero and negatives.
		if (quantity == null || new BigDecimal(quantity.doubleValue()).signum() < 1)
			return false;
		return true;
	}

}
