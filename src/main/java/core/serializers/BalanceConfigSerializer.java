/*
 * Serializes BillingSettings with Gson into an envelope holding type "balance-config", the entity
 * id, and a properties object with the balance and optionals flags and the creation and update
 * timestamps under snake_case keys.
 */
package core.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.model2.BillingSettings;

import java.lang.reflect.Type;

public class BalanceConfigSerializer implements JsonSerializer<BillingSettings> {

    @Override
    public JsonElement serialize(BillingSettings entity, Type type, JsonSerializationContext context) {
        // json is the outer envelope and j the nested properties object.
        JsonObject json = new JsonObject(), j = new JsonObject();
        j.addProperty("show_balance", entity.getShowBalance());
        j.addProperty("use_optionals", entity.getUseOptionals());
        j.addProperty("created_at", entity.getCreatedAt());
        j.addProperty("updated_at", entity.getUpdatedAt());
        json.addProperty("type", "balance-config");
        json.addProperty("id", entity.getId());
        json.add("properties", j);
        return json;
    }
}
