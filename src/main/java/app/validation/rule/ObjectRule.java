package app.validation.rule;

import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * Accepts JSON object text and Gson JsonObject values, checked by reparsing their string form with
 * org.json.
 */
public class ObjectRule implements Rule {

	@Override
	public String validate(String fieldName, Object value) {
		try {
			if (value instanceof JsonObject || value instanceof String) {
				new JSONObject(value.toString());
			} else {
				// Other values go through the org.json bean constructor, which builds the object
				// from the value's getters.
				new JSONObject(value);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return String.format("O campo %s deve ser um objeto", fieldName);
		}
	}
}
