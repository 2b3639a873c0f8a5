package app.validation.rule;

/**
 * Compares the length of toString() with the configured count; the number 123 has length 3. Null
 * passes.
 */
public class ExactLengthRule implements Rule {

	private int length;

	public ExactLengthRule(int exactLength) {
		this.length = exactLength;
	}

	@Override
	public String validate(String fieldName, Object value) {
		if (value == null)
			return null;

		int stringLength = value.toString().length();

		if (stringLength != length)
			return String.format("O campo %s deve ter %d caracteres.", fieldName, length);

		return null;
	}
}
