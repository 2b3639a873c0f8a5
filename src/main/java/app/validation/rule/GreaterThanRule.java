package app.validation.rule;

/**
 * Passes only when the number is strictly greater than the threshold, so 5 against a threshold of
 * 5 fails.
 */
public class GreaterThanRule implements Rule {

	private int threshold;

	public GreaterThanRule(int threshold) {
		this.threshold = threshold;
	}

	@Override
	public String validate(String fieldName, Object value) {
		if (value == null)
			return null;

		double number;

		try {
			// Parses as a double, so decimals such as "5.1" are compared and non-numeric text
			// fails.
			number = Double.parseDouble(String.valueOf(value));
		} catch (Exception e) {
			return String.format("O campo %s deve ser um numero.", fieldName);
		}

		if (number > threshold)
			return null;

		return String.format("O campo %s deve ser maior que %s.", fieldName, threshold);
	}
}
