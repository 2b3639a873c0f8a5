package app.validation.rule;

/**
 * Passes only what Integer.parseInt accepts: "1.0", values beyond int range and null all fail.
 */
public class IntegerRule implements Rule {

	@Override
	public String validate(String fieldName, Object value) {
		try {
			Integer.parseInt(value.toString());
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return String.format("O campo %s deve ser um inteiro", fieldName);
		}
	}
}
