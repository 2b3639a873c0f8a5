package app.validation.rule;

import core.enums.FieldType;

/**
 * Sends the value to one rule according to the FieldType. Null values return early, so none of
 * those rules sees null from here.
 */
public class TypeRule implements Rule {

	private FieldType type;

	public TypeRule(FieldType type) {
		this.type = type;
	}

	@Override
	public String validate(String fieldName, Object value) {
		if (value == null)
			return null;

		switch (type) {
		case STRING:
			return new StringRule().validate(fieldName, value);
		case DATE:
			// DATE and PHONE go to BirthdayValidator and PhoneValidator.
			return new BirthdayValidator().validate(fieldName, value);
		case DATETIME:
			return new DateTimeRule().validate(fieldName, value);
		case DATETIME_FULL:
			return new DateTimeFullRule().validate(fieldName, value);
		case CPF:
			return new CpfRule().validate(fieldName, value);
		case CNPJ:
			return new CnpjRule().validate(fieldName, value);
		case RG:
			return new RgRule().validate(fieldName, value);
		case CEP:
			return new CepRule().validate(fieldName, value);
		case EMAIL:
			return new EmailRule().validate(fieldName, value);
		case TIMESTAMP:
			return new TimestampRule().validate(fieldName, value);
		case NUMBER:
			return new NumberRule().validate(fieldName, value);
		case BOOLEAN:
			return new BooleanRule().validate(fieldName, value);
		case INTEGER:
			return new IntegerRule().validate(fieldName, value);
		case DOUBLE:
			return new DoubleRule().validate(fieldName, value);
		case PHONE:
			return new PhoneValidator().validate(fieldName, value);
		case ARRAY:
			return new ArrayRule().validate(fieldName, value);
		case OBJECT:
			return new ObjectRule().validate(fieldName, value);
		default:
			// Any FieldType constant not listed above passes without a check.
			return null;
		}
	}
}
