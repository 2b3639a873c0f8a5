/*
 * Serializes a CustomerCategory as {type:"category", id, properties, relationships}, with
 * properties built by reflection and an optional purchase_limit relationship produced by
 * PurchaseLimitJsonSerializer. CustomerJsonSerializer calls serializeCategory for a customer's
 * category.
 */
package core.data.json.customer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import app.system.FormatUtils;
import core.data.model.customer.CustomerCategory;
import core.reflection2.ReflectionJsonUtil;

import java.lang.reflect.Type;

@SuppressWarnings("unchecked")
public class CategoryJsonSerializer implements JsonSerializer {

    public CategoryJsonSerializer() {

    }

    public JsonElement serializeCategory(CustomerCategory category, Type type, JsonSerializationContext jsc) {
        JsonObject element = new JsonObject();
        JsonObject relationships = new JsonObject();
        JsonObject properties = ReflectionJsonUtil.toJsonObject(CustomerCategory.class, category);

        element.addProperty("type", "category");
        element.addProperty("id", category.getId());

        element.add("properties", properties);

        // The limit is nested only when FormatUtils.isNull reports it present; the nested object's
        // id comes from that serializer, not from the category.
        if (!FormatUtils.isNull(category.getPurchaseLimit())) {
            JsonObject purchaseLimit = new JsonObject();
            purchaseLimit.add("data", new PurchaseLimitJsonSerializer().serializePurchaseLimit(category.getPurchaseLimit(),
                    type,
                    jsc));
            relationships.add("purchase_limit", purchaseLimit);
        }

        // Added even when empty, so a category without a limit still carries "relationships": {}.
        element.add("relationships", relationships);

        return element;
    }

    @Override
    public JsonElement serialize(Object o, Type type, JsonSerializationContext jsc) {
        return serializeCategory((CustomerCategory) o, type, jsc);
    }

}
