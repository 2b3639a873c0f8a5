package app.validation.rule;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

/**
 * Inclusive lower bound. A collection is compared by its size, anything else by its numeric value.
 */
public class MinValueRule implements Rule {

	private int minValue;

	public MinValueRule(int minValue) {
		this.minValue = minValue;
	}

	@Override
	@SuppressWarnings("unchecked")
	public String validate(String fieldName, Object value) {
		if (value == null)
			return null;

		try {
			@SuppressWarnings("rawtypes")
			boolean fails = value instanceof Collection ? ((List) value).size() < minValue : new BigDecimal(value.toString()).compareTo(new BigDecimal(minValue)) < 0;
			return fails ? String.format("O campo %s deve ser maior ou igual a %s.", fieldName, minValue) : null;
		} catch (Exception e) {
			return String.format("O campo %s deve ser um numero.", fieldName);
		}
	}
}
