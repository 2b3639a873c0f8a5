package app.validation.rule;

/**
 * Fails on null and on text that is empty or only whitespace after trim(), so "  " fails.
 */
public class RequiredRule implements Rule {

	@Override
	public String validate(String fieldName, Object value) {

		if (value == null || value.toString().trim().isEmpty())
			return String.format("O campo %s é obrigatorio", fieldName);

		return null;
	}
}
