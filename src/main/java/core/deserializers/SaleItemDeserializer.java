/*
 * Builds a ComboItem by mapping "properties" by reflection. The id comes from the envelope, and
 * the value, amount and product-id fields are then set as strings through JsonUtils helpers.
 */
package core.deserializers;

import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.data.model.sales.ComboItem;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;

public class SaleItemDeserializer implements JsonDeserializer<Object> {

	public ComboItem parseSaleItem(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		JsonObject jobject = json.getAsJsonObject();
		JsonObject properties = jobject.getAsJsonObject("properties");
		
		ComboItem item = new ReflectiveMapper().mapTo(ComboItem.class, properties);
		item.setId( JsonUtils.getString(jobject, "id") );
		// These explicit string reads run after the mapper, so they overwrite whatever it assigned
		// to the same fields.
		item.setUnitaryValue( JsonUtils.getString(properties, "unitary_value") );
		item.setTotalValue( JsonUtils.getString(properties, "total_value") );
		item.setAmount( JsonUtils.getString(properties, "amount") );
		// "sale_combo_item_id" takes priority. For example, when it is null or "", a
		// "sale_product_id" of "42" becomes the sale product id. When both are missing, the field
		// is whatever the fallback helper returns.
		item.setSaleProductId(JsonUtils.getString(properties, "sale_combo_item_id"));
		if( item.getSaleProductId() == null || item.getSaleProductId().isEmpty() )
			item.setSaleProductId(JsonUtils.getString(properties, "sale_product_id"));
		
		return item;
	}

	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseSaleItem(json, typeOfT, context);
	}
}
