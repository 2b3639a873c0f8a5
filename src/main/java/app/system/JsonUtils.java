/*
 * Reads typed values out of JSON trees from two libraries, Gson's JsonObject and org.json's
 * JSONObject, and keeps shared Gson instances for serialization. Each getter checks, in order,
 * that isNull does not flag the parent, that the key exists and that its value is not JSON null,
 * and only then converts. A failed check yields the method's fallback instead of an exception, but
 * a present value of the wrong type can still make the library throw.
 */
package app.system;

import static app.system.FormatUtils.isNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import core.annotations.ExportedField;
import core.annotations.TransientField;

import functional.JsonConsumer;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
	
	/**
	 * Gson is thread-safe, so these instances are built once and shared. gsonSerializeNulls writes
	 * null fields that the plain instance leaves out, and the four below come from FormatUtils
	 * factories keyed on the ExportedField or TransientField annotation, each pair differing only
	 * in the boolean passed.
	 */
	public static final Gson gson = new Gson();
	public static final Gson gsonSerializeNulls = new GsonBuilder().serializeNulls().create();
	public static final Gson gsonIncludingExported = FormatUtils.gsonIncludingAnnotated(ExportedField.class, false);
	public static final Gson gsonIncludingExportedAlt = FormatUtils.gsonIncludingAnnotated(ExportedField.class, true);
	public static final Gson gsonExcludingTransient = FormatUtils.gsonExcludingAnnotated(TransientField.class, false);
	public static final Gson gsonExcludingTransientAlt = FormatUtils.gsonExcludingAnnotated(TransientField.class, true);
	
	/**
	 * Returns null both for a null input and for any text that fails to parse, so callers cannot
	 * tell the two apart; "[1,2]" yields null because a JSONObject must start with '{'.
	 */
	public static JSONObject parseJsonObject(final String jsonString) {
        try {
            if (jsonString == null) return null;
            return new JSONObject(jsonString);
        } catch (Exception e) {
            return null;
        }
    }
	
	public static String getString(final JsonObject parent, final String propertyName) {
		return getStringOrDefault(parent, propertyName, null);
	}
	
	public static String getStringOrEmpty(final JsonObject parent, final String propertyName) {
		return getStringOrDefault(parent, propertyName, "");
	}
	
	/**
	 * Shared by getString and getStringOrEmpty, which differ only in the fallback. getAsString
	 * accepts any primitive, so a number 5 comes back as "5", while an object or array value makes
	 * Gson throw.
	 */
	public static String getStringOrDefault(final JsonObject parent, final String propertyName, final String defaultValue) {
		return isNull(parent) || !parent.has(propertyName) || parent.get(propertyName).isJsonNull() ? defaultValue : parent.get(propertyName).getAsString();
	}
	
	/**
	 * Missing, null and false all read as false; use getBooleanOrNull when absence must differ
	 * from false.
	 */
	public static boolean getBoolean(final JsonObject parent, final String propertyName) {
		return !isNull(parent) && parent.has(propertyName) && !parent.get(propertyName).isJsonNull() && parent.get(propertyName).getAsBoolean();
	}
	
	public static Boolean getBooleanOrNull(final JsonObject parent, final String propertyName) {
		return isNull(parent) || !parent.has(propertyName) || parent.get(propertyName).isJsonNull() ? null : parent.get(propertyName).getAsBoolean();
	}
	
	public static Double getDoubleOrNull(final JsonObject parent, final String propertyName) {
		return isNull(parent) || !parent.has(propertyName) || parent.get(propertyName).isJsonNull() ? null : parent.get(propertyName).getAsDouble();
	}
	
	public static Integer getIntOrNull(final JsonObject parent, final String propertyName) {
		return isNull(parent) || !parent.has(propertyName) || parent.get(propertyName).isJsonNull() ? null : parent.get(propertyName).getAsInt();
	}
	
	/**
	 * Absent or null becomes 0, so a stored 0 and a missing key look the same to the caller.
	 */
	public static Integer getIntOrZero(final JsonObject parent, final String propertyName) {
		return isNull(parent) || !parent.has(propertyName) || parent.get(propertyName).isJsonNull() ? 0 : parent.get(propertyName).getAsInt();
	}
	
	public static Long getLongOrNull(final JsonObject parent, final String propertyName) {
		return isNull(parent) || !parent.has(propertyName) || parent.get(propertyName).isJsonNull() ? null : parent.get(propertyName).getAsLong();
	}
	
	/**
	 * Unlike the scalar getters, this also checks the value's type, so a string under the key
	 * gives null rather than a Gson exception; getJsonArray does the same for arrays.
	 */
	public static JsonObject getJsonObject(final JsonObject parent, final String propertyName) {
		return isNull(parent) || !parent.has(propertyName) || parent.get(propertyName).isJsonNull() || !parent.get(propertyName).isJsonObject() ? null : parent.get(propertyName).getAsJsonObject();
	}
	
	public static JsonArray getJsonArray(final JsonObject parent, final String propertyName) {
		return isNull(parent) || !parent.has(propertyName) || parent.get(propertyName).isJsonNull() || !parent.get(propertyName).isJsonArray() ? null : parent.get(propertyName).getAsJsonArray();
	}
	
	public static JsonElement getJsonElement(final JsonObject parent, final String propertyName) {
		return isNull(parent) || !parent.has(propertyName) || parent.get(propertyName).isJsonNull() ? null : parent.get(propertyName);
	}
	
	/**
	 * Methods to work with org json START
	 */
	
	public static String getJSONString(final JSONObject parent, final String propertyName) {
		// org.json's isNull is true for both a missing key and JSONObject.NULL. The value is
		// rendered with toString, so a number 5 gives "5" and a nested object gives its JSON text.
		return isNull(parent) || !parent.has(propertyName) || parent.isNull(propertyName) ? null : parent.get(propertyName).toString();
	}
	
	public static Boolean getJSONBoolean(final JSONObject parent, final String propertyName) {
		return isNull(parent) || !parent.has(propertyName) || parent.isNull(propertyName) ? null : parent.getBoolean(propertyName);
	}
	
	public static boolean getJSONBooleanValue(final JSONObject parent, final String propertyName) {
		return !isNull(parent) && parent.has(propertyName) && !parent.isNull(propertyName) && parent.getBoolean(propertyName);
	}
	
	public static Double getJSONDouble(final JSONObject parent, final String propertyName) {
		return isNull(parent) || !parent.has(propertyName) || parent.isNull(propertyName) ? null : parent.getDouble(propertyName);
	}
	
	public static Integer getJSONInt(final JSONObject parent, final String propertyName) {
		return isNull(parent) || !parent.has(propertyName) || parent.isNull(propertyName) ? null : parent.getInt(propertyName);
	}
	
	public static Long getJSONLong(final JSONObject parent, final String propertyName) {
		return isNull(parent) || !parent.has(propertyName) || parent.isNull(propertyName) ? null : parent.getLong(propertyName);
	}
	
	/**
	 * Unlike the Gson getJsonObject, there is no type check here, so a value of another type makes
	 * org.json throw JSONException; getJSONArray behaves the same.
	 */
	public static JSONObject getJSONObject(final JSONObject parent, final String propertyName) {
		return isNull(parent) || !parent.has(propertyName) || parent.isNull(propertyName) ? null : parent.getJSONObject(propertyName);
	}
	
	public static JSONArray getJSONArray(final JSONObject parent, final String propertyName) {
		return isNull(parent) || !parent.has(propertyName) || parent.isNull(propertyName) ? null : parent.getJSONArray(propertyName);
	}
	
	/**
	 * Copies json1 by serializing and reparsing it, so json1 is never modified, then puts every
	 * json2 key over the copy, with json2 winning on clashes. The overlay is one level deep:
	 * {a:1,b:{x:1}} merged with {b:{y:2}} gives {a:1,b:{y:2}}.
	 */
	public static JSONObject mergeJson(final JSONObject json1, final JSONObject json2) {
		final JSONObject merged = FormatUtils.isNull(json1) ? new JSONObject() : new JSONObject(json1.toString());
		for(Iterator iterator = json2.keys(); iterator.hasNext();) {
			final String key = (String) iterator.next();
			merged.put(key, json2.get(key));
		}
		return merged;
	}
	
	/**
	 * Walks the tree depth first and passes every primitive leaf to the consumer as a string, in
	 * key order for objects and index order for arrays, skipping JSON nulls. For
	 * {"a":["x",1],"b":null,"c":true} the consumer receives "x", "1", "true".
	 */
	public static void forEachString(final JsonElement json, final JsonConsumer<String> consumer) {
		if(isNull(json) || json.isJsonNull()) {
			return;
		}
		if(json.isJsonObject()) {
			final JsonObject jsonObject = json.getAsJsonObject();
			for(final String childKey : jsonObject.keySet()) {
				forEachString(jsonObject.get(childKey), consumer);
			}
		} else if(json.isJsonArray()) {
			for(final JsonElement childJson : json.getAsJsonArray()) {
				forEachString(childJson, consumer);
			}
		} else if(json.isJsonPrimitive()) {
			consumer.accept(json.getAsJsonPrimitive().getAsString());
		}
	}
	
}
