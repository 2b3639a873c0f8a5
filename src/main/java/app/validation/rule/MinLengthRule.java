package app.validation.rule;

import app.system.FormatUtils;
import app.system.JsonUtils;

import core.enums.FieldType;

/**
 * Compares either an element count or a string length against minLength; the type chosen at
 * construction decides which.
 */
public class MinLengthRule implements Rule {

	private int minLength;
	private final FieldType type;

	/**
	 * Defaults to STRING, which measures characters.
	 */
	public MinLengthRule(int minLength) {
		this.type = FieldType.STRING;
		this.minLength = minLength;
	}

	public MinLengthRule(FieldType type, int minLength) {
		this.type = type;
		this.minLength = minLength;
	}

	@Override
	public String validate(String fieldName, Object value) {
		if (FormatUtils.isNull(value))
			return null;

		Integer length = null;

		// For ARRAY, a Java array is tried first, then the text is parsed as a JSON array. A
		// successful JSON parse overwrites the first length.
		if (FieldType.ARRAY.equals(type)) {
			try {
				// Tenta como array Java
				length = ((Object[]) value).length;
			} catch (Exception e) {
			}
			try {
				// Tenta como array JSON
				length = JsonUtils.gson.fromJson(value.toString(), Object[].class).length;
			} catch (Exception e) {
			}

			// Aqui o valor não é array
			if (FormatUtils.isNull(length))
				return String.format("O campo %s não é um array válido.", fieldName);

			if (length >= minLength)
				return null;

			return String.format("O campo %s deve ser maior que %d.", fieldName, minLength);
		} else {
			// Any other type measures toString(): "abc" with minLength 5 has 3 characters and
			// fails.
			length = value.toString().length();

			if (length >= minLength)
				return null;

			return String.format("O campo %s deve ser maior ou igual a %d caracteres.", fieldName, minLength);
		}
	}
}
