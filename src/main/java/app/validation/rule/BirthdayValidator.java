package app.validation.rule;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class BirthdayValidator implements Rule {

	/**
	 * Verifica se a data (yyyy-MM-dd) é válida.
	 */
	public boolean isValidBirthday(Object value) {
		return validate("birthday", value) == null;
	}

	@Override
	public String validate(String fieldName, Object value) {
		if (value == null)
			return null;

		String dateString = value.toString();
		boolean valido = dateString.length() == 10;

		// Checando data:
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sdf.setLenient(false);
			sdf.parse(dateString);
		} catch (ParseException e) {
			valido = false;
		}

		return valido ? null : String.format("O campo %s nao contem uma data valida", fieldName);
	}
}
