package app.validation.rule;

/**
 * Accepts a value whose text is one or more digits; "-1" and "" fail. Null passes.
 */
public class TimestampRule implements Rule {

	public TimestampRule configure() {
		return this;
	}

	@Override
	public String validate(String fieldName, Object value) {
		if (value == null)
			return null;

		return value.toString().matches("^[0-9]+$") ? null : String.format("O campo %s nao contem uma data valida", fieldName);
	}
}
