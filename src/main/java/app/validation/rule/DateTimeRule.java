package app.validation.rule;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Same check as the millisecond variant, but without milliseconds: 19 characters and a strict
 * parse. Null passes.
 */
public class DateTimeRule implements Rule {

	/**
	 * Verifica se a data é válida.
	 * 
	 */

	@Override
	public String validate(String fieldName, Object value) {
		if (value == null)
			return null;

		String dateString = value.toString();
		// Length guards against parse accepting a matching prefix or single-digit fields.
		boolean valido = dateString.length() == 19;

		// Checando data:
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setLenient(false);
			sdf.parse(dateString);
		} catch (ParseException e) {
			valido = false;
		}

		return valido ? null : String.format("O campo %s nao contem uma data valida", fieldName);
	}
}
