package app.validation.rule;

/**
 * Passes anything Double.parseDouble accepts from toString(); null throws inside the try and gets
 * the numeric message.
 */
public class DoubleRule implements Rule {

	@Override
	public String validate(String fieldName, Object value) {
		try {
			Double.parseDouble(value.toString());
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return String.format("O campo %s deve ser númerico", fieldName);
		}
	}
}
