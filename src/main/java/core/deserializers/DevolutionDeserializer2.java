/*
 * Turns a devolution resource into a Sale. The linked "sale_order" relationship is parsed by
 * SaleDeserializer.parseSale. The result is then overlaid with the devolution's own dates and id.
 * When there are no relationships or no "sale_order" link, it returns null, so callers must handle
 * a null result.
 */
package core.deserializers;

import app.system.FormatUtils;
import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.invoice.model.Sale;

import java.lang.reflect.Type;

public class DevolutionDeserializer2 implements JsonDeserializer<Object> {

	public Sale parseDevolution(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject jobject = json.getAsJsonObject();
		JsonObject properties = jobject.getAsJsonObject("properties");
		JsonObject relationships = JsonUtils.getJsonObject(jobject, "relationships");
		if( FormatUtils.isNull(relationships) )
			return null;
		
		JsonObject relationshipData = JsonUtils.getJsonObject(relationships, "sale_order");
		if( FormatUtils.isNull(relationshipData) )
			return null; // pode ser um cadastro de devolução sem relacionamento 
		
		// The relationship object itself, not a nested "data" object, is handed to parseSale as
		// the sale resource.
		Sale sale = new SaleDeserializer().parseSale(relationshipData, typeOfT, context);
		sale.setExpectedDevolutionDate(JsonUtils.getString(properties, "expected_devolution_date"));
		sale.setDevolutionDate(JsonUtils.getString(properties, "devolution_date"));
		// The devolution's single "created_at" fills sale start, sale end and registration date,
		// so all three hold the same timestamp.
		sale.setSaleStart(JsonUtils.getString(properties, "created_at"));
		sale.setSaleEnd(JsonUtils.getString(properties, "created_at"));
		sale.setRegistrationDate(JsonUtils.getString(properties, "created_at"));
		// The devolution's id replaces the sale's unique id. Sale id web is then read from getKey
		// on the overlaid sale, after this replacement.
		sale.setUniqueId( JsonUtils.getString(jobject, "id") );
		sale.setSaleIdWeb( sale.getKey() );
		
		return sale;
	}

	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseDevolution(json, typeOfT, context);
	}
}
