/*
 * Builds a ConsumptionCoupon from a resource's "properties". It reads the identifier, dates and
 * optional "product_details" object. The coupon value comes from "product_value" and falls back to
 * "unitary_value" inside the details when "product_value" is absent or null.
 */
package core.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.invoice.model.ConsumptionCoupon;

import java.lang.reflect.Type;

public class ProductDeserializer3 implements JsonDeserializer<Object> {
	
	public ConsumptionCoupon parseProduct(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		final JsonObject entry = json.getAsJsonObject();
		final JsonObject properties = entry.getAsJsonObject("properties");
		
		final ConsumptionCoupon couponType = new ConsumptionCoupon();
		// "identifier" must be present and non-null, as it is read directly with getAsString.
		couponType.setIdentifier( properties.get("identifier").getAsString() );

		Double productValue = null;
		JsonObject productDetails = null;
		if(properties.has("product_value") && !properties.get("product_value").isJsonNull())
			productValue = Double.valueOf(properties.get("product_value").getAsDouble());
		// "product_details" must be present, though it may be JSON null, because get is called on
		// it without a has check.
		if( !properties.get("product_details").isJsonNull() )
			productDetails = properties.get("product_details").getAsJsonObject();
		if( productDetails != null ) {
			couponType.setProductDetails(productDetails);
			if( productDetails.has("offline_sale_product_id") && !productDetails.get("offline_sale_product_id").isJsonNull() )
				couponType.setOfflineSaleProductId( productDetails.get("offline_sale_product_id").getAsString() );
			// Fallback example: product_value null with details unitary_value 12.5 gives 12.5,
			// while product_value 10 keeps 10 whatever the details hold.
			if( productValue == null && productDetails.has("unitary_value") && !productDetails.get("unitary_value").isJsonNull() )
				productValue = Double.valueOf(productDetails.get("unitary_value").getAsDouble());
		}

		// With neither source the value setter is skipped, leaving the coupon's default value.
		if( productValue != null )
			couponType.setProductValue( productValue.doubleValue() );
		// "expiration_date" and "use_date" must both be present as keys; JSON null maps to a null
		// date.
		couponType.setExpirationDate( properties.get("expiration_date").isJsonNull() ? null : properties.get("expiration_date").getAsString() );
		couponType.setUseDate( properties.get("use_date").isJsonNull() ? null : properties.get("use_date").getAsString() );

		return couponType;
	}

	@Override
	public Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
		return parseProduct(json, typeOfT, context);
	}
}
