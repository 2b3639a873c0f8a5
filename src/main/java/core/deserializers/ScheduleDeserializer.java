/*
 * Builds a Period from a resource object. The top-level "id" is required as an integer, while
 * "name", "start", "end" and "deleted_at" in "properties" are each optional and only set when
 * present and non-null.
 */
package core.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.order.Period;

import java.lang.reflect.Type;

public class ScheduleDeserializer implements JsonDeserializer<Object> {

	public Period parseSchedule(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject jobject = json.getAsJsonObject();
		JsonObject properties = jobject.getAsJsonObject("properties");
		
		Period schedule = new Period();
		// getAsInt also accepts a numeric string such as "12", but a missing or null "id" fails.
		schedule.setId( jobject.get("id").getAsInt() );
		if( properties.has("name") && !properties.get("name").isJsonNull() )
			schedule.setName( properties.get("name").getAsString() );
		// "start" and "end" are read as ints and skipped independently, so a period can end up
		// with only one bound set.
		if( properties.has("start") && !properties.get("start").isJsonNull() )
			schedule.setStart( properties.get("start").getAsInt() );
		if( properties.has("end") && !properties.get("end").isJsonNull() )
			schedule.setEnd( properties.get("end").getAsInt() );
		if( properties.has("deleted_at") && !properties.get("deleted_at").isJsonNull() )
			schedule.setDeletedAt( properties.get("deleted_at").getAsString() );
			
		return schedule;
	}

	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseSchedule(json, typeOfT, context);
	}
}
