/*
 * Builds a Combo order. ProductDeserializer2 first fills a new Combo with the base fields. The
 * "print-points" and "products" relationships then supply the point ids and product list, and
 * entries with a non-null "deleted_at" are dropped. Each product is parsed from its matching
 * record in the top-level "included" array when one exists.
 */
package core.deserializers;

import app.system.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.invoice.model.Combo;
import core.invoice.model.Product;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class OrderDeserializer implements JsonDeserializer<Object> {

	@SuppressWarnings("unchecked")
	public Combo parseOrder(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// ProductDeserializer2 is handed the Combo to fill, and its result is cast back to Combo.
		Combo order = (Combo) new ProductDeserializer2<Combo>(new Combo() ).parseProduct(json, typeOfT, context);
		
		JsonObject o = json.getAsJsonObject();
		JsonArray included = o.getAsJsonArray("included");
		if (o.has("relationships")) {
			
			JsonObject relationships = o.getAsJsonObject("relationships");

			// The point list is replaced whenever the relationship key exists, so an array of only
			// deleted points leaves an empty list.
			if (relationships.has("print-points")) {
				JsonArray pointArray = relationships.getAsJsonObject("print-points").getAsJsonArray("data");
				order.setPrintPointIds(new ArrayList<String>());
				pointArray.forEach(element -> {
					JsonObject pointObject = element.getAsJsonObject();
					JsonObject pointProperties = pointObject.getAsJsonObject("properties");
					if(JsonUtils.getString(pointProperties, "deleted_at") == null) {
						order.getPrintPointIds().add(pointObject.get("id").getAsString());
					}
				});
			}

			if (relationships.has("products")) {
				JsonArray productArray = relationships.getAsJsonObject("products").getAsJsonArray("data");
				order.setProducts(new ArrayList<Product>());
				productArray.forEach(element -> {
					JsonObject productObject = element.getAsJsonObject();
					JsonObject productProperties = productObject.getAsJsonObject("properties");
					// This return ends only the lambda call for this element; the loop continues
					// with the next product.
					if(JsonUtils.getString(productProperties, "deleted_at") != null) {
						return;
					}
					
					// prefer the matching "included" entry, enriched with the product's relationships
					JsonObject payload = productObject;
					// An included record matches only when both "id" and "type" equal the
					// product's, compared as JsonElements. For example, a product with id "7" and
					// type "products" skips an included record with id "7" and type "combos". The
					// first match wins, and with no match the relationship entry itself is parsed.
					if( included != null ) {
						for (JsonElement includedElement : included) {
							JsonObject includedObject = includedElement.getAsJsonObject();
							if(!includedObject.get("id").equals(productObject.get("id")) 
									|| !includedObject.get("type").equals(productObject.get("type"))) continue;
							// The matched included record is modified in place: it receives the
							// product's relationships and a reference to the whole included array.
							// The included array passed to ProductDeserializer4 can therefore
							// resolve further references.
							if( productObject.has("relationships") && productObject.get("relationships").isJsonObject() )
								includedObject.add("relationships", productObject.get("relationships"));
							includedObject.add("included", included);
							payload = includedObject;
							break;
						}
					}
					Product product = new ProductDeserializer4().parseProduct(payload, typeOfT, context);
					// Amount and unitary value come from the relationship entry's "properties",
					// not the included record, and both keys must be present.
					product.setAmount(productProperties.get("amount").getAsString());
					product.setUnitaryValue(productProperties.get("unitary_value").getAsString());
					order.getProducts().add(product);
				});
			}
		}
		
		return order;
	}
	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseOrder(json, typeOfT, context);
	}
}
