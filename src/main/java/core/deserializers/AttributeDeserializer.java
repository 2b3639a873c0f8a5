/*
 * Converts one JSON resource object into an Attribute. ReflectiveMapper maps the nested
 * "properties" object onto the model. The id sits beside "properties" rather than inside it, so it
 * is copied on afterwards and replaces whatever the mapper put there.
 */
package core.deserializers;

import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.invoice.model.Attribute;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;

public class AttributeDeserializer implements JsonDeserializer<Attribute> {
    @Override
    public Attribute deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        JsonObject properties = obj.getAsJsonObject("properties");

        ReflectiveMapper mapper = new ReflectiveMapper();
        Attribute model = mapper.mapTo(Attribute.class, properties);
        model.setId(JsonUtils.getString(obj, "id"));

        return model;
    }
}
