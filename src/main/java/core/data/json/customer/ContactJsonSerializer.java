/*
 * Wraps a CustomerContact as {type:"contact", id, properties}, with properties filled by
 * ReflectionJsonUtil from the CustomerContact class. CustomerJsonSerializer calls serializeContact
 * once per contact; Gson reaches the same method through serialize, whose cast throws
 * ClassCastException on other types.
 */
package core.data.json.customer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.data.model.customer.CustomerContact;
import core.reflection2.ReflectionJsonUtil;

import java.lang.reflect.Type;

@SuppressWarnings("unchecked")
public class ContactJsonSerializer implements JsonSerializer {

    public ContactJsonSerializer() {

    }

    public JsonElement serializeContact(CustomerContact contact, Type type, JsonSerializationContext jsc) {
        JsonObject element = new JsonObject();
        JsonObject properties = ReflectionJsonUtil.toJsonObject(CustomerContact.class, contact);

        element.addProperty("type", "contact");
        element.addProperty("id", contact.getId());

        element.add("properties", properties);

        return element;
    }

    @Override
    public JsonElement serialize(Object o, Type type, JsonSerializationContext jsc) {
        return serializeContact((CustomerContact) o, type, jsc);
    }

}
