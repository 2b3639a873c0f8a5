/*
 * Converts a JSON group element into a Table, reading the numeric id from the element and the
 * unique id, name, order name and deletion time from its properties.
 */
package core.deserializers;

import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.order.Table;

import java.lang.reflect.Type;

public class GroupDeserializer implements JsonDeserializer {

    public Table parseGroup(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject data = json.getAsJsonObject();
        JsonObject properties = data.getAsJsonObject("properties");

        Table group = new Table();
        // The id member is required: a missing one throws a NullPointerException and a non-numeric
        // one a NumberFormatException.
        group.setId(data.get("id").getAsInt());
        group.setUniqueId(JsonUtils.getString(properties, "unique_id"));

        // An absent or null name, name_order or deleted_at leaves the Table's own default for that
        // field untouched.
        if (properties.has("name") && !properties.get("name").isJsonNull()) {
            group.setName(properties.get("name").getAsString());
        }

        if (properties.has("name_order") && !properties.get("name_order").isJsonNull()) {
            group.setNameOrder(properties.get("name_order").getAsString());
        }

        if (properties.has("deleted_at") && !properties.get("deleted_at").isJsonNull()) {
            group.setDeletedAt(properties.get("deleted_at").getAsString());
        }

        return group;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseGroup(json, typeOfT, context);
    }
    
}
