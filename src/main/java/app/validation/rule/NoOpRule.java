package app.validation.rule;

/**
 * Accepts every value, including null.
 */
public class NoOpRule implements Rule {

	@Override
	public String validate(String fieldName, Object value) {
		return null;
	}
}
