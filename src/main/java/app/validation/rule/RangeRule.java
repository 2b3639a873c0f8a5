package app.validation.rule;

import app.system.FormatUtils;

import java.math.BigDecimal;

/**
 * Inclusive range check done in BigDecimal. With bounds 1 and 10, "10" passes and "10.01" fails.
 */
public class RangeRule implements Rule {

	private final double minimum;
	private final double maximum;

	public RangeRule(double minimum, double maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	@Override
	public String validate(String fieldName, Object value) {
		if (value == null)
			return null;

		BigDecimal valueDecimal;

		try {
			// String.valueOf makes the number's text the input, so a non-numeric value ends up in
			// the catch.
			valueDecimal = new BigDecimal(String.valueOf(value));
		} catch (Exception e) {
			return String.format("O campo %s deve ser um numero.", fieldName);
		}

		// Bounds are converted with FormatUtils.doubleToDecimalOrZero before comparing.
		BigDecimal minimumDecimal = FormatUtils.doubleToDecimalOrZero(minimum);
		BigDecimal maximumDecimal = FormatUtils.doubleToDecimalOrZero(maximum);

		if ((valueDecimal.compareTo(minimumDecimal) >= 0) && (valueDecimal.compareTo(maximumDecimal) <= 0))
			return null;

		// toPlainString keeps the bounds free of exponent notation in the message.
		return String.format("O campo %s deverá conter um valor entre %s - %s.", fieldName, minimumDecimal.toPlainString(), maximumDecimal.toPlainString());
	}
}
