/*
 * Builds a User from a JSON element, taking the user id from the element and every other field,
 * plus a list of permissions, from its properties object. Some keys are read through JsonUtils
 * helpers and others directly with get. That split decides which keys the payload must carry.
 */
package core.deserializers;

import app.system.FormatUtils;
import app.system.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.config.model.Permission;
import core.config.model.User;

import java.lang.reflect.Type;

public class UserDeserializer implements JsonDeserializer {
    public User parseUser(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject data = json.getAsJsonObject();
        JsonObject properties = data.getAsJsonObject("properties");

        User user = new User();

        // The id, name, profile, show_in_pos, show_in_open_pos, pdv_password, attendance_password
        // and deleted_at keys are read without a presence check, so each must exist. For name,
        // both passwords and deleted_at, a JSON null becomes a Java null. profile and both show
        // flags must be non-null.
        user.setUserId(data.get("id").getAsString());
        user.setName(properties.get("name").isJsonNull() ? null : properties.get("name").getAsString());
        user.setUsername(JsonUtils.getString(properties, "username"));
        user.setProfile(properties.get("profile").getAsString());
        user.setShowInPos(properties.get("show_in_pos").getAsBoolean());
        user.setShowInOpenPos(properties.get("show_in_open_pos").getAsBoolean());
        // password alone may be missing entirely; missing or null both yield null.
        user.setPassword(!properties.has("password") || properties.get("password").isJsonNull() ? null : properties.get("password").getAsString());
        user.setPdvPassword(properties.get("pdv_password").isJsonNull() ? null : properties.get("pdv_password").getAsString());
        user.setAttendancePassword(properties.get("attendance_password").isJsonNull() ? null : properties.get("attendance_password").getAsString());
        user.setMaxDiscount(JsonUtils.getDoubleOrNull(properties, "max_discount"));
        user.setMaxDiscountProduct(JsonUtils.getDoubleOrNull(properties, "max_discount_product"));
        user.setDeletedAt(properties.get("deleted_at").isJsonNull() ? null : properties.get("deleted_at").getAsString());
        user.setUpdatedAt(JsonUtils.getString(properties, "updated_at"));

        JsonArray permissions = JsonUtils.getJsonArray(properties, "permissions");
        // Each permission entry must be an object. Its name and has flag become one Permission,
        // appended to the user's existing list in array order.
        if (!FormatUtils.isNull(permissions)) {
            permissions.forEach(jsonElement -> {
                JsonObject permissionObj = jsonElement.getAsJsonObject();
                Permission permission = new Permission();
                permission.setName(JsonUtils.getString(permissionObj, "name"));
                permission.setHas(JsonUtils.getBoolean(permissionObj, "has"));
                user.getPermissions().add(permission);
            });
        }

        return user;

    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseUser(json, typeOfT, context);
    }
}
