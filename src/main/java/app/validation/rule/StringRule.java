package app.validation.rule;

/**
 * Needs the value's class to be exactly String, so a StringBuilder fails. Null passes.
 */
public class StringRule implements Rule {

	@Override
	public String validate(String fieldName, Object value) {
		if (value == null)
			return null;

		return value.getClass().equals(String.class) ? null : String.format("O campo %s deve ser um texto", fieldName);
	}

}
