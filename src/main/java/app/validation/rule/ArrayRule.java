/*
 * Passes only objects that are a java.util.Collection. Java arrays, JSON text and null all get the
 * array message.
 */
package app.validation.rule;

import java.util.Collection;

public class ArrayRule implements Rule {

	@Override
	public String validate(String fieldName, Object value) {
		try {
			if (!(value instanceof Collection))
				throw new Exception();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return String.format("O campo %s deve ser um array", fieldName);
		}
	}

}
