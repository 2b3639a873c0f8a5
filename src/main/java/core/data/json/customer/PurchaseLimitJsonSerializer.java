/*
 * Wraps a PurchaseLimit as {type:"purchase_limit", id, properties} with reflected fields, for
 * CategoryJsonSerializer to nest under a category.
 */
package core.data.json.customer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import app.system.FormatUtils;
import core.data.model.customer.PurchaseLimit;
import core.reflection2.ReflectionJsonUtil;

import java.lang.reflect.Type;

@SuppressWarnings("unchecked")
public class PurchaseLimitJsonSerializer implements JsonSerializer {

    public PurchaseLimitJsonSerializer() {

    }

    public JsonElement serializePurchaseLimit(PurchaseLimit pl, Type type, JsonSerializationContext jsc) {
        JsonObject element = new JsonObject();
        JsonObject properties = ReflectionJsonUtil.toJsonObject(PurchaseLimit.class, pl);

        // The type name uses an underscore, unlike the hyphenated names the other serializers use.
        element.addProperty("type", "purchase_limit");
        // The id is taken from FormatUtils.nowMillis() rather than from any field of pl.
        element.addProperty("id", FormatUtils.nowMillis());

        element.add("properties", properties);

        return element;
    }

    @Override
    public JsonElement serialize(Object o, Type type, JsonSerializationContext jsc) {
        return serializePurchaseLimit((PurchaseLimit) o, type, jsc);
    }

}
