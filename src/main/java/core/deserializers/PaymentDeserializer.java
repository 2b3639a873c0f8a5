/*
 * Turns one JSON resource object into a PaymentMethod. It maps the "properties" object with
 * ReflectiveMapper and then sets the id from the outer object, because the id sits beside
 * "properties" and not inside it.
 */
package core.deserializers;

import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.invoice.model.PaymentMethod;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;

public class PaymentDeserializer implements JsonDeserializer<PaymentMethod> {
    @Override
    public PaymentMethod deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        JsonObject properties = obj.getAsJsonObject("properties");

        ReflectiveMapper mapper = new ReflectiveMapper();
        PaymentMethod model = mapper.mapTo(PaymentMethod.class, properties);
        model.setId(JsonUtils.getString(obj, "id"));

        return model;
    }
}
