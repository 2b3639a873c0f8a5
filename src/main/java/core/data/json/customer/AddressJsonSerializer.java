/*
 * Wraps an Address as {type:"address", id, properties}, where properties is whatever
 * ReflectionJsonUtil builds from the Address class's fields. CustomerJsonSerializer calls
 * serializeAddress directly for each address.
 */
package core.data.json.customer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.data.model.customer.Address;
import core.reflection2.ReflectionJsonUtil;

import java.lang.reflect.Type;

@SuppressWarnings("unchecked")
public class AddressJsonSerializer implements JsonSerializer {

    public AddressJsonSerializer() {

    }

    public JsonElement serializeAddress(Address address, Type type, JsonSerializationContext jsc) {
        JsonObject element = new JsonObject();
        JsonObject properties = ReflectionJsonUtil.toJsonObject(Address.class, address);

        element.addProperty("type", "address");
        // The id comes from getKey rather than a getId method, as it does for Customer.
        element.addProperty("id", address.getKey());

        element.add("properties", properties);

        return element;
    }

    @Override
    public JsonElement serialize(Object o, Type type, JsonSerializationContext jsc) {
        return serializeAddress((Address) o, type, jsc);
    }

}
