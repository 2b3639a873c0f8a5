/*
 * Wraps an Integration as {type:"integration", id, properties}, with properties built by
 * ReflectionJsonUtil from the Integration class's fields and the id taken from getId.
 * CustomerJsonSerializer calls serializeIntegration for each integration it lists; Gson reaches it
 * through serialize, whose cast throws ClassCastException on other types.
 */
package core.data.json.customer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.data.model.customer.Integration;
import core.reflection2.ReflectionJsonUtil;

import java.lang.reflect.Type;

@SuppressWarnings("unchecked")
public class IntegrationJsonSerializer implements JsonSerializer {

    public IntegrationJsonSerializer() {

    }

    public JsonElement serializeIntegration(Integration integration, Type type, JsonSerializationContext jsc) {
        JsonObject element = new JsonObject();
        JsonObject properties = ReflectionJsonUtil.toJsonObject(Integration.class, integration);

        element.addProperty("type", "integration");
        element.addProperty("id", integration.getId());

        element.add("properties", properties);

        return element;
    }

    @Override
    public JsonElement serialize(Object o, Type type, JsonSerializationContext jsc) {
        return serializeIntegration((Integration) o, type, jsc);
    }

}
