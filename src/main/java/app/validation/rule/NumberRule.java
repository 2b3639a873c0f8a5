package app.validation.rule;

import java.math.BigDecimal;

/**
 * Passes text that BigDecimal accepts, such as "1e3"; "1,5" and null fail.
 */
public class NumberRule implements Rule {

	@Override
	public String validate(String fieldName, Object value) {
		try {
			new BigDecimal(value.toString());
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return String.format("O campo %s deve ser um número", fieldName);
		}

	}

}
