/*
 * Accepts any letter case of true or false taken from toString(); a null value throws inside the
 * try and yields the error.
 */
package app.validation.rule;

public class BooleanRule implements Rule {

	@Override
	public String validate(String fieldName, Object value) {
		try {
			String text = value.toString();
			if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
				throw new IllegalArgumentException(text);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return String.format("O campo %s deve ser um booleano", fieldName);
		}
	}
}
