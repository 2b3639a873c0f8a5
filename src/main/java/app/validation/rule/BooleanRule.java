package app.validation.rule;

public class BooleanRule implements Rule {

	@Override
	public String validate(String fieldName, Object value) {
		try {
			Boolean.parseBoolean(value.toString());
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return String.format("O campo %s deve ser um booleano", fieldName);
		}
	}
}
