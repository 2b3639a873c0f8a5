/*
 * Validates a JsonModel by reflection. It reads each field its class declares that carries
 * @SerializedName and runs the rules that the field's @Validate annotation enables. Nested
 * JsonModel fields, and List fields of a JsonModel type, are walked recursively under a dotted key
 * such as "address.zip" or "items.0.name". Each failing field puts its message list into the
 * shared errors object. The boolean result is true only while that object is empty.
 */
package app.validation;

import com.google.gson.annotations.SerializedName;

import core.enums.CustomerField;

import app.validation.annotation.Validate;
import app.validation.rule.AllowedValuesRule;
import app.validation.rule.ExactLengthRule;
import app.validation.rule.GreaterThanRule;
import app.validation.rule.MaxDecimalsRule;
import app.validation.rule.MaxLengthRule;
import app.validation.rule.MaxValueRule;
import app.validation.rule.MinLengthRule;
import app.validation.rule.MinValueRule;
import app.validation.rule.RangeRule;
import app.validation.rule.RequiredRule;
import app.validation.rule.Rule;
import app.validation.rule.TypeRule;
import app.validation.rule.UniqueRule;

import core.model.JsonModel;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ModelValidator {

	/**
	 * Maps each field path to its list of messages. It is never cleared, so entries from earlier
	 * validate calls on the same instance stay and count against later results.
	 */
	private JSONObject errors = new JSONObject();

	public boolean validate(JsonModel<?> model) throws Exception {
		return validateFields(model.getClass(), model, null);
	}

	public JSONObject getErrors() {
		return errors;
	}

	private boolean validateFields(Class<?> clazz, JsonModel<?> model, String parentField) throws Exception {
		// Builds the key prefix: null at the top level gives "", and "items.0" gives "items.0."
		// for the fields of that list element.
		String parentFieldTemp = parentField == null ? "" : parentField + ".";
		for (Field field : clazz.getDeclaredFields()) {
			if (java.lang.reflect.Modifier.isStatic(field.getModifiers()))
				continue;
			// Remembers the starting access state so it can be restored afterwards; private fields
			// need setAccessible(true) before field.get works.
			boolean accessible = field.canAccess(model);
			if (!accessible)
				field.setAccessible(true);
			SerializedName serializedName = field.getAnnotation(SerializedName.class);
			if (serializedName != null) {
				String entry = serializedName.value();
				try {
					// Replaces the serialized name with a CustomerField label when a constant of
					// that exact name exists; any exception keeps the serialized name as the key.
					entry = CustomerField.valueOf(entry).getLabel();
				} catch (Exception e) {
				}

				Validate validateAnnotation = field.getAnnotation(Validate.class);

				// Campos de tipo modelo
				if (isModelType(field.getType())) {
					// Recursiva!
					if (field.get(model) != null)
						validateFields(field.getType(), (JsonModel<?>) field.get(model), parentFieldTemp + entry);
				} else {
					// Campos de listas
					Class<?> insideListType = getListElementType(field);
					// Non-null only for List fields whose element type implements JsonModel. Each
					// element is checked under its index, so the third element of "items" becomes
					// "items.2"; a null list is skipped.
					if (insideListType != null) {
						@SuppressWarnings("unchecked")
						List<JsonModel<?>> value = (List<JsonModel<?>>) field.get(model);
						if (value != null)
							for (int i = 0; i < value.size(); i++)
								validateFields(insideListType, value.get(i), parentFieldTemp + entry + "." + i);
					}
				}

				// Runs after the recursion, so a nested field that also has @Validate is checked
				// as a whole value as well as through its inner fields.
				if (validateAnnotation != null) {
					List<String> fieldErrors = buildRules(validateAnnotation, entry, field.get(model), model);

					if (!fieldErrors.isEmpty()) {
						errors.put(parentFieldTemp + entry, fieldErrors);
					}
				}
				field.setAccessible(true);
				if (!accessible)
					field.setAccessible(false);
			}
		}
		return errors.length() < 1;
	}

	/**
	 * Collects every failure instead of stopping at the first. A value of -1 or an empty array
	 * turns a check off, so -1 itself can never be used as a bound.
	 */
	private List<String> buildRules(Validate validate, String fieldName, Object value, JsonModel<?> model) {
		List<String> errors = new ArrayList<>();

		// Obrigatoriedade
		if (validate.required())
			applyRule(errors, new RequiredRule(), fieldName, value);

		// Tipo
		applyRule(errors, new TypeRule(validate.type()), fieldName, value);

		// Tamanho maximo
		if (validate.maxLength() != -1)
			applyRule(errors, new MaxLengthRule(validate.maxLength()), fieldName, value);

		// Tamanho minimo
		if (validate.minLength() != -1)
			applyRule(errors, new MinLengthRule(validate.type(), validate.minLength()), fieldName, value);

		// Tamanho exato
		if (validate.exactLength() > 0)
			applyRule(errors, new ExactLengthRule(validate.exactLength()), fieldName, value);

		// Unicidade
		if (validate.unique() || validate.ignoreCase())
			applyRule(errors, new UniqueRule(model.getLabel(), model.getKey(), validate.ignoreCase()), fieldName, value);

		// Valores conhecidos
		if (validate.allowedValues().length > 0)
			applyRule(errors, new AllowedValuesRule(validate.allowedValues()), fieldName, value);

		// Valor minimo
		if (validate.minValue() != -1)
			applyRule(errors, new MinValueRule(validate.minValue()), fieldName, value);

		// Valor maximo
		if (validate.maxValue() != -1)
			applyRule(errors, new MaxValueRule(validate.maxValue()), fieldName, value);

		// Entre valor inicial e final
		if (validate.range().length == 2)
			applyRule(errors, new RangeRule(validate.range()[0], validate.range()[1]), fieldName, value);

		// Maior que
		if (validate.greaterThan() != -1)
			applyRule(errors, new GreaterThanRule(validate.greaterThan()), fieldName, value);

		// Maximo de casas decimais
		if (validate.maxDecimals() != -1)
			applyRule(errors, new MaxDecimalsRule(validate.maxDecimals()), fieldName, value);

		// An empty list means nothing is recorded for the field. TypeRule always runs, so with the
		// default STRING type any non-String value fails.
		return errors;
	}

	/**
	 * A null or empty string from the rule counts as a pass; anything else is added to the list.
	 */
	private boolean applyRule(List<String> errors, Rule rule, String fieldName, Object value) {
		String error = rule.validate(fieldName, value);
		if (error != null && !error.isEmpty()) {
			errors.add(error);
			return false;
		}
		return true;
	}

	// Ao invés de instanceof
	private boolean isModelType(Class<?> clazz) {
		// Looks only at the interfaces this class lists directly, so JsonModel inherited through a
		// superclass or a subinterface is not detected.
		for (Class<?> c : clazz.getInterfaces())
			if (c.equals(JsonModel.class))
				return true;
		return false;
	}

	// Verifica campos do tipo List
	// Caso o tipo seja JsonModel, retorna-o
	// Caso contrário, retorna null
	private Class<?> getListElementType(Field field) {
		// Only a field declared exactly as List is walked; ArrayList or other collection types
		// return null.
		if (!field.getType().equals(List.class))
			return null;

		Type[] types = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
		for (int index = 0, length = types.length; index < length; index++) {
			Class<?> type = (Class<?>) types[index];
			if (isModelType(type))
				return type;
		}
		return null;
	}
}
