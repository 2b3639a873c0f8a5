/*
 * Serializes a City into the same {type: "address", id, properties} envelope as AddressSerializer.
 * Here properties is filled by ReflectionJsonUtil reflecting over City's fields rather than by
 * naming each field.
 */
package core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.model.City;
import core.reflection2.ReflectionJsonUtil;

import java.lang.reflect.Type;

public class ReflectiveAddressSerializer implements JsonSerializer<City> {

    @Override
    public JsonElement serialize(City address, Type type, JsonSerializationContext jsc) {
        JsonObject data = new JsonObject();
        JsonObject props = ReflectionJsonUtil.toJsonObject(City.class, address);
        data.addProperty("type", "address");
        data.addProperty("id", address.getId());
        data.add("properties", props);
        return data;
    }

}
