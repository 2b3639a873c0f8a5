package app.validation.rule;

public class EmailRule implements Rule {

	public boolean isValidEmail(Object inputEmail) {
		return inputEmail == null ? true : isValidEmail(inputEmail.toString());
	}

	@Override
	public String validate(String fieldName, Object value) {
		// A value of static type Object resolves to the Object overload, so null passes.
		if (isValidEmail(value))
			return null;

		return String.format("O campo %s nao contem um email valido", fieldName);
	}

	/**
	 * Verifica se o email é válido.
	 * 
	 */
	boolean isValidEmail(String inputEmail) {
		return inputEmail.matches("^[A-Za-z0-9]*[\\w-\\.]*[A-Za-z0-9]\\@([A-Za-z0-9]+\\.)+([A-Za-z0-9]*[A-Za-z0-9.]*[A-Za-z0-9])$");
	}
}
