package app.validation.rule;

/**
 * Inclusive upper bound on an int; "10.5" fails as not a number because parseInt is used.
 */
public class MaxValueRule implements Rule {

	private int maxValue;

	public MaxValueRule(int maxValue) {
		this.maxValue = maxValue;
	}

	@Override
	public String validate(String fieldName, Object value) {
		if (value == null)
			return null;

		Integer number = null;

		try {
			number = Integer.parseInt(String.valueOf(value));
		} catch (Exception e) {
			return String.format("O campo %s deve ser um numero.", fieldName);
		}

		if (number <= maxValue)
			return null;

		return String.format("O campo %s deve ser menor ou igual a %s.", fieldName, maxValue);
	}
}
