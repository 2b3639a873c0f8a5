package app.validation.rule;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Makes a value required only when another field on the same model is present.
 */
public class RequiredIfRule implements Rule {

	/**
	 * This is the Java field name, not the serialized name; its getter is found by this name.
	 */
	private String dependentField;
	private JsonModel model;

	public RequiredIfRule(String dependentField, JsonModel model) {
		this.dependentField = dependentField;
		this.model = model;
	}

	@Override
	public String validate(String fieldName, Object value) {
		// An absent dependent field, or one whose getter can't be called, makes the rule pass
		// whatever the value.
		if (!isDependentFieldPresent())
			return null;

		boolean isValid = new RequiredRule().validate(fieldName, value) == null;
		if (isValid)
			return null;

		return String.format("O campo %s deve estar presente quando o campo %s esta presente", fieldName, getDependentFieldName());
	}

	/*
	 * Obtem nome do campo dependente, se informado, usando o nome serializado.
	 */
	private String getDependentFieldName() {
		// Maps the Java field name to its @SerializedName value for the message. A missing field
		// yields null.
		if (dependentField == null || dependentField.isEmpty())
			return null;

		Field field = null;

		try {
			// getDeclaredField sees only fields of the model's own class, not inherited ones.
			field = model.getClass().getDeclaredField(dependentField);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (field == null)
			return null;

		return field.getAnnotation(SerializedName.class).value();
	}

	/*
	 * Verifica se campo dependente esta presente.
	 */
	private boolean isDependentFieldPresent() {
		Object value;

		try {
			// Builds the getter name by uppercasing the first letter: "cpf" becomes getCpf. Only
			// methods declared on the model class itself are found.
			String getterMethodName = dependentField.substring(0, 1).toUpperCase() + dependentField.substring(1);
			Method method = model.getClass().getDeclaredMethod("get" + getterMethodName);
			value = method.invoke(model);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// "Present" means it passes RequiredRule, so blank text counts as absent.
		return new RequiredRule().validate(dependentField, value) == null;
	}
}
