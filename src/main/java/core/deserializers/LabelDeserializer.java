/*
 * Builds a Label from a resource object. "properties" is mapped by reflection, and two optional
 * relationships are read independently. "label-infos" entries become LabelItems and
 * "label-sections" entries become LabelParts, each appended in array order to the label's lists.
 * If relationships are absent, the label is returned with only its own fields.
 */
package core.deserializers;

import app.system.FormatUtils;
import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.data.model.label.Label;
import core.data.model.label.LabelItem;
import core.data.model.label.LabelPart;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;

public class LabelDeserializer implements JsonDeserializer<Object> {

	public Label parseLabel(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject jobject = json.getAsJsonObject();
		JsonObject properties = jobject.getAsJsonObject("properties");
		Label label = new ReflectiveMapper().mapTo(Label.class, properties);
		// A key from "properties" wins; only an empty one falls back to the envelope id, while the
		// id itself is always taken from the envelope.
		if( FormatUtils.isEmptyText(label.getKey()) )
			label.setKey( JsonUtils.getString(jobject, "id") );
		label.setId( JsonUtils.getString(jobject, "id") );
		
		JsonObject relationships = JsonUtils.getJsonObject(jobject, "relationships");
		if( FormatUtils.isNull(relationships) )
			return label;

		JsonObject relationshipItems = JsonUtils.getJsonObject(relationships, "label-infos");
		if( !FormatUtils.isNull(relationshipItems) ) {
			// Info items are built from their "properties" only; unlike sections, no envelope id
			// is copied onto them.
			relationshipItems.getAsJsonArray("data").forEach(element -> {
				JsonObject entry = element.getAsJsonObject();
				LabelItem item = new ReflectiveMapper().mapTo(LabelItem.class, entry.getAsJsonObject("properties"));
				label.getItems().add(item);
			});
		}

		JsonObject relatioShipSections = JsonUtils.getJsonObject(relationships, "label-sections");
		// Sections are read even when "label-infos" is missing, since each relationship is checked
		// separately.
		if( !FormatUtils.isNull(relatioShipSections) ) {
			relatioShipSections.getAsJsonArray("data").forEach(element -> {
				JsonObject entry = element.getAsJsonObject();
				JsonObject item_properties = entry.getAsJsonObject("properties");
				LabelPart part = new ReflectiveMapper().mapTo(LabelPart.class, item_properties);
				// Each section takes its id from its own envelope, because the mapper only sees
				// the section's "properties".
				part.setId( JsonUtils.getString(entry, "id") );
				label.getSections().add(part);
			});
		}

		return label;
	}

	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseLabel(json, typeOfT, context);
	}
}
