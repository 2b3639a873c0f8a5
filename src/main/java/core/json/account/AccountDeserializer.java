/*
 * Builds a Category from a JSON resource object. ReflectiveMapper maps the properties object, then
 * name and the remote id are set explicitly. Gson calls deserialize, which forwards to
 * parseAccount.
 */
package core.json.account;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.reflection.ReflectiveMapper;
import core.category.Category;
import app.system.JsonUtils;

import java.lang.reflect.Type;

public class  AccountDeserializer implements JsonDeserializer {

    public Category parseAccount(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonItem.getAsJsonObject();

        JsonObject jProperties = jsonObject.getAsJsonObject("properties");

        ReflectiveMapper reflectiveMapper = new ReflectiveMapper();
        Category category = reflectiveMapper.mapTo(Category.class, jProperties);
        // name is set after the reflective mapping, so this value replaces whatever mapTo put
        // there.
        category.setName(JsonUtils.getString(jProperties, "name"));

        // The remote id comes from the outer object's id, not from properties.
        category.setRemoteId(JsonUtils.getString(jsonObject, "id"));

        return category;
    }

    @Override
    public Object deserialize(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        return parseAccount(jsonItem, type, context);
    }
}
