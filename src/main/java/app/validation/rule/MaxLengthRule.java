package app.validation.rule;

/**
 * Fails when toString() is longer than the limit; the limit itself is allowed. Null passes.
 */
public class MaxLengthRule implements Rule {

	private int maxLength;

	public MaxLengthRule(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public String validate(String fieldName, Object value) {
		if (value == null)
			return null;

		int stringLength = value.toString().length();

		if (stringLength > maxLength)
			return String.format("O campo %s deve ser menor ou igual a %d caracteres.", fieldName, maxLength);

		return null;
	}
}
