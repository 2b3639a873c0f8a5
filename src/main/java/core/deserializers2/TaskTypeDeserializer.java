/*
 * Turns a JSON resource object holding a numeric id and a properties object into an
 * AdditionalInfo, reading each field by hand. Gson calls deserialize, which only forwards to
 * parseTaskType; parseTaskType can also be called directly.
 */
package core.deserializers2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.company.AdditionalInfo;

import java.lang.reflect.Type;

public class TaskTypeDeserializer implements JsonDeserializer {

    public AdditionalInfo parseTaskType(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonItem.getAsJsonObject();
        JsonObject jProperties = jsonObject.getAsJsonObject("properties");

        AdditionalInfo o = new AdditionalInfo();

        o.setId( jsonObject.get("id").getAsInt());
        // title, description and type must each be present in properties, because get returns null
        // for a missing member; only an explicit JSON null becomes a null field.
        o.setTitle(jProperties.get("title").isJsonNull() ? null : jProperties.get("title").getAsString());
        o.setDescription(jProperties.get("description").isJsonNull() ? null : jProperties.get("description").getAsString());
        o.setType(jProperties.get("type").isJsonNull() ? null : jProperties.get("type").getAsString());
        // A JSON null auto_complete becomes false, and the && stops getAsBoolean from being called
        // on that null.
        o.setAutoComplete(!jProperties.get("auto_complete").isJsonNull() && jProperties.get("auto_complete").getAsBoolean());


        // deleted_at is the one optional key here: when it is absent or null the setter is
        // skipped.
        if (jProperties.has("deleted_at") && !jProperties.get("deleted_at").isJsonNull()) {
            o.setDeletedAt(jProperties.get("deleted_at").getAsString());
        }
        return o;
    }

    @Override
    public Object deserialize(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        return parseTaskType(jsonItem, type, context);
    }
}
