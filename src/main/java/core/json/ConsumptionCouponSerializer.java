/*
 * Turns a ConsumptionCoupon into the {type: "consumption-coupon", id, properties} envelope, with
 * the coupon's value, product details, expiry date and use date under snake_case keys.
 */
package core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.invoice.model.ConsumptionCoupon;

import java.lang.reflect.Type;

public class ConsumptionCouponSerializer implements JsonSerializer<ConsumptionCoupon> {

    @Override
    public JsonElement serialize(ConsumptionCoupon credit, Type type, JsonSerializationContext jsc) {
        JsonObject data = new JsonObject();

        JsonObject props = new JsonObject();
        // The coupon id is written twice: as "identifier" inside properties and as the envelope's
        // "id".
        props.addProperty("identifier", credit.getId());
        props.addProperty("product_value", credit.getProductValue());
        // This uses add rather than addProperty, so getProductDetails yields a JsonElement that is
        // nested as it is.
        props.add("product_details", credit.getProductDetails());
        props.addProperty("expiration_date", credit.getExpirationDate());
        props.addProperty("use_date", credit.getUseDate());

        data.addProperty("type", "consumption-coupon");
        data.addProperty("id", credit.getId());
        data.add("properties", props);

        return data;
    }

}
