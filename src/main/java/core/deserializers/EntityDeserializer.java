/*
 * Maps a resource object's "properties" onto a CustomerCredit by reflection and sets its id from
 * the top-level "id"; deserialize delegates to parseEntity.
 */
package core.deserializers;

import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.data.model.customer.CustomerCredit;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;

public class EntityDeserializer implements JsonDeserializer<Object> {

	public CustomerCredit parseEntity(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject jobject = json.getAsJsonObject();
		// getAsJsonObject casts the member, so a non-object "properties" value throws
		// ClassCastException, and a missing one yields null for the mapper.
		JsonObject properties = jobject.getAsJsonObject("properties");
		CustomerCredit entity = new ReflectiveMapper().mapTo(CustomerCredit.class, properties);
		entity.setId( JsonUtils.getString(jobject, "id") );
		
		return entity;
	}

	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseEntity(json, typeOfT, context);
	}
}
