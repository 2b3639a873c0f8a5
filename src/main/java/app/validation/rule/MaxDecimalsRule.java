package app.validation.rule;

import app.system.FormatUtils;

/**
 * Limits the number of digits after the decimal point, taken as the scale of what
 * FormatUtils.parseDecimalOrZero returns.
 */
public class MaxDecimalsRule implements Rule {

	private int maxDecimals;

	public MaxDecimalsRule(int decimals) {
		this.maxDecimals = decimals;
	}

	@Override
	public String validate(String fieldName, Object value) {
		try {
			// Null is not skipped here; toString throws, and the catch returns the numeric
			// message.
			int scale = FormatUtils.parseDecimalOrZero(value.toString()).scale();
			return scale <= maxDecimals ? null : String.format("O campo %s deve deve ter até %d casas decimais.", fieldName, maxDecimals);
		} catch (Exception e) {
			e.printStackTrace();
			return String.format("O campo %s deve ser númerico", fieldName);
		}
	}
}
