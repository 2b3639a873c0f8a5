/*
 * Serializes an Attribute, named sangria here, as a "pick-change" envelope. The envelope carries
 * its key, pos status id, type, time, value, description, bank account, category and user.
 * serialize casts Gson's raw object to Attribute.
 */
package core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.data.model.pos.Attribute;

import java.lang.reflect.Type;
import java.math.BigDecimal;

public class SangriaSerializer implements JsonSerializer {

    public SangriaSerializer() {

    }

    public JsonElement toJson(Attribute sangria, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject sangriaJson = new JsonObject(), properties = new JsonObject();
        // The key is written twice, as "unique_id" inside properties and as the envelope id, so
        // the two always match.
        properties.addProperty("unique_id", sangria.getKey());
        properties.addProperty("pos_status_id", sangria.getPosStatusId());
        properties.addProperty("type", sangria.getType());
        properties.addProperty("datetime", sangria.getDatetime());
        // The value passes through BigDecimal and is written as a JSON double, so it must hold a
        // valid number or the serialization fails.
        properties.addProperty("value", new BigDecimal(sangria.getValue()).doubleValue());
        properties.addProperty("description", sangria.getDescription());
        properties.addProperty("bank_account_id", sangria.getBankAccountId());
        properties.addProperty("category_id", sangria.getCategoryId());
        properties.addProperty("user_id", sangria.getUserId());

        sangriaJson.addProperty("type", "pick-change");
        sangriaJson.addProperty("id", sangria.getKey());
        sangriaJson.add("properties", properties);

        return sangriaJson;
    }

    @Override
    public JsonElement serialize(Object object, Type type, JsonSerializationContext jsonSerializationContext) {
        return toJson((Attribute) object, type, jsonSerializationContext);
    }
}
