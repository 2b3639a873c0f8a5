/*
 * Builds a City from a JSON store element. Properties are mapped reflectively, and a missing or
 * empty updated_at is filled with the current time through FormatUtils.formatDateTimeMillis. The
 * element's id is set last, as an integer or null through getIntOrNull.
 */
package core.deserializers;

import app.system.FormatUtils;
import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.model.City;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;
import java.util.Date;

public class StoreDeserializer implements JsonDeserializer {

    public City parseStore(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject data = json.getAsJsonObject();
        JsonObject properties = data.getAsJsonObject("properties");

        City store = new ReflectiveMapper().mapTo(City.class, properties);
        if (store.getUpdatedAt() == null || store.getUpdatedAt().isEmpty()) {
            // The fallback timestamp is taken at the moment of parsing, so two parses of the same
            // payload can differ in updated_at.
            store.setUpdatedAt(FormatUtils.formatDateTimeMillis(new Date(System.currentTimeMillis())));
        }

        store.setId(JsonUtils.getIntOrNull(data, "id"));

        return store;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseStore(json, typeOfT, context);
    }
}
