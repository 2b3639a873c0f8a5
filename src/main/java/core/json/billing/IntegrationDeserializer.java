/*
 * Maps only the properties object of a JSON resource onto an Integration through ReflectiveMapper.
 * The outer id and any relationships are never read. Gson calls deserialize, which forwards to
 * parseIntegration.
 */
package core.json.billing;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.reflection.ReflectiveMapper;
import core.data.model.customer.Integration;

import java.lang.reflect.Type;

public class IntegrationDeserializer implements JsonDeserializer {

    public Integration parseIntegration(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonItem.getAsJsonObject();
        // properties must be present: getAsJsonObject returns null for a missing member, and that
        // null would be passed straight to mapTo.
        JsonObject jProperties = jsonObject.getAsJsonObject("properties");
        ReflectiveMapper reflectiveMapper = new ReflectiveMapper();
        Integration o = reflectiveMapper.mapTo(Integration.class, jProperties);
        return o;
    }

    @Override
    public Object deserialize(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        return parseIntegration(jsonItem, type, context);
    }
}
