/*
 * Turns a resource object into a DeliveryStatus. The "properties" object is mapped onto the model
 * by reflection and the top-level "id" is copied in. Each entry of the optional
 * "delivery-status-detail" relationship then becomes a DeliveryStatusItem, appended to the
 * status's details list. If either relationship level is absent, the status is still returned with
 * its own fields set.
 */
package core.deserializers;

import app.system.FormatUtils;
import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.data.model.sales.DeliveryStatus;
import core.data.model.sales.DeliveryStatusItem;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;

public class DeliveryStatusDeserializer implements JsonDeserializer<Object> {

	public DeliveryStatus parseDeliveryStatus(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject jobject = json.getAsJsonObject();
		JsonObject properties = jobject.getAsJsonObject("properties");
		DeliveryStatus deliveryStatus = new ReflectiveMapper().mapTo(DeliveryStatus.class, properties);
		// The id lives in the resource envelope, not inside "properties", so the mapper cannot
		// supply it.
		deliveryStatus.setId( JsonUtils.getString(jobject, "id") );
		
		JsonObject relationships = JsonUtils.getJsonObject(jobject, "relationships");
		// Without relationships the status is returned with an untouched details list.
		if( FormatUtils.isNull(relationships) )
			return deliveryStatus;

		JsonObject relationshipData = JsonUtils.getJsonObject(relationships, "delivery-status-detail");
		if( FormatUtils.isNull(relationshipData) )
			return deliveryStatus;
		// Each "data" element must be an object with its own "properties" and "id". Items are
		// appended in array order to the list returned by getDetails, so that list must already
		// exist on a freshly mapped DeliveryStatus.
		relationshipData.getAsJsonArray("data").forEach(element -> {
			JsonObject entry = element.getAsJsonObject();
			DeliveryStatusItem item = new ReflectiveMapper().mapTo(DeliveryStatusItem.class, entry.getAsJsonObject("properties"));
			item.setId( JsonUtils.getString(entry, "id") );
			deliveryStatus.getDetails().add(item);
		});
		
		return deliveryStatus;
	}

	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseDeliveryStatus(json, typeOfT, context);
	}
}
