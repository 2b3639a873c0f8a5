/*
 * Builds a TerminalDevice from a resource object. The top-level "id" is stored through setSatId
 * and the remaining fields come from "properties". Some fields are read with JsonUtils helpers and
 * others with direct Gson lookups. The direct lookups need their key present, while "model" and
 * "deleted_at" are optional.
 */
package core.deserializers;

import app.system.FormatUtils;
import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.request.TerminalDevice;

import java.lang.reflect.Type;

public class DeviceDeserializer implements JsonDeserializer<Object> {

	public TerminalDevice parseDevice(JsonElement json, Type typeOfT, JsonDeserializationContext ctx)
			throws JsonParseException {
		
		JsonObject entry = json.getAsJsonObject();
		JsonObject attrs = entry.getAsJsonObject("properties");
		
		TerminalDevice device = new TerminalDevice();
		// "id" must be present and non-null, because getAsString is called on it directly.
		device.setSatId( entry.get("id").getAsString() );
		device.setUniqueId( JsonUtils.getString(attrs, "unique_id") );
		
		// When getKey reports empty text, the value passed to setSatId also becomes the unique id,
		// so a device without "unique_id" still gets one.
		if( FormatUtils.isEmptyText(device.getKey()) ) {
			device.setUniqueId( device.getSatId() );
		}
		
		// For these direct reads an explicit JSON null gives a null field. A missing key makes get
		// return null, so isJsonNull throws NullPointerException.
		device.setManufacturer(attrs.get("manufacturer").isJsonNull() ? null : attrs.get("manufacturer").getAsString());
		// "model" is optional: an absent or null value leaves the model unset rather than
		// null-assigned.
		if(attrs.has("model") && !attrs.get("model").isJsonNull()
				) device.setModel( attrs.get("model").getAsString() );
		device.setIp(attrs.get("ip").isJsonNull() ? null : attrs.get("ip").getAsString());
		device.setPort(attrs.get("port").isJsonNull() ? null : attrs.get("port").getAsString());
		device.setActivationCode(attrs.get("activation_code").isJsonNull() ? null : attrs.get("activation_code").getAsString());
		device.setLayoutVersion(attrs.get("layout_version").isJsonNull() ? null : attrs.get("layout_version").getAsString());
		device.setSignature(attrs.get("signature").isJsonNull() ? null : attrs.get("signature").getAsString());
		device.setCreatedAt( JsonUtils.getString(attrs, "created_at") );
		device.setUpdatedAt( JsonUtils.getString(attrs, "updated_at") );
		// "deleted_at" is only written when the key exists, so an absent key keeps the device's
		// existing value.
		if(attrs.has("deleted_at")) device.setDeletedAt(attrs.get("deleted_at").isJsonNull() ? null : attrs.get("deleted_at").getAsString());
		
		return device;
	}

	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseDevice(json, typeOfT, context);
	}
}
