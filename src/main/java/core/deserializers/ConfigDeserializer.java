/*
 * Builds a KdsStation from a resource object. The "id" comes from the top level and every other
 * field from the nested "properties" object, read through JsonUtils helpers; deserialize only
 * delegates to parseConfig.
 */
package core.deserializers;

import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.order2.KdsStation;

import java.lang.reflect.Type;

public class ConfigDeserializer implements JsonDeserializer<Object> {

	public KdsStation parseConfig(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		
		JsonObject entry = json.getAsJsonObject();
		JsonObject properties = entry.getAsJsonObject("properties");
		
		KdsStation config = new KdsStation();
		config.setId( JsonUtils.getString(entry, "id") );
		config.setName(JsonUtils.getString(properties, "name"));
		Boolean expedition = JsonUtils.getBooleanOrNull(properties, "expedition");
		// A missing or null "expedition" becomes false instead of leaving a null Boolean to unbox.
		config.setExpedition( expedition == null ? false : expedition.booleanValue() );
		config.setTimeForAlert(JsonUtils.getString(properties, "time_for_alert"));
		// Only the value 1 marks the station active; 0, 2 or the helper's zero fallback all give
		// false.
		config.setActive( JsonUtils.getIntOrZero(properties, "active").intValue() == 1 );
		config.setDeletedAt(JsonUtils.getString(properties, "deleted_at"));

		return config;
	}
	
	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseConfig(json, typeOfT, context);
	}
}
