/*
 * Passes when the value is null, when no values are configured, or when the value equals one of
 * the allowed strings.
 */
package app.validation.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AllowedValuesRule implements Rule {

	private String[] allowedValues;

	public AllowedValuesRule(String[] allowedValues) {
		this.allowedValues = allowedValues;
	}

	@Override
	public String validate(String fieldName, Object value) {
		if (value == null)
			return null;

		List<String> listValues = new ArrayList<>(Arrays.asList(allowedValues));

		if (listValues.isEmpty())
			return null;

		// Uses equals, so a non-String value such as Integer 1 never matches "1".
		if (listValues.contains(value))
			return null;

		return String.format("O valor do campo %s deve ser %s.", fieldName, String.join(", ", listValues));
	}
}
