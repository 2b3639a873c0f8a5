/*
 * Builds a BillingEntry from a resource object. "properties" is mapped by reflection and the id is
 * taken from the top-level envelope. When the "customer" relationship carries a "data" object,
 * that object is parsed into the customer by ClientDeserializer.parseClient.
 */
package core.deserializers;

import app.system.FormatUtils;
import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.data.model.pos.BillingEntry;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;

public class SaleDeserializer2 implements JsonDeserializer<Object> {

	public BillingEntry parseSale(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject jobject = json.getAsJsonObject();
		JsonObject properties = jobject.getAsJsonObject("properties");
		BillingEntry sale = new ReflectiveMapper().mapTo(BillingEntry.class, properties);
		sale.setId( JsonUtils.getString(jobject, "id") );
		
		JsonObject relationships = JsonUtils.getJsonObject(jobject, "relationships");
		// Without relationships the entry is returned with no customer set.
		if( FormatUtils.isNull(relationships) )
			return sale;

		JsonObject relationshipData = JsonUtils.getJsonObject(relationships, "customer");
		JsonObject customerData = JsonUtils.getJsonObject(relationshipData, "data");
		if( !FormatUtils.isNull(customerData) )
			sale.setCustomer(new ClientDeserializer().parseClient(customerData, typeOfT, context));

		return sale;
	}

	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseSale(json, typeOfT, context);
	}
}
