/*
 * Builds an Application from a JSON element's properties object by copying each key to its setter
 * by hand. It then fills the module list and the printer redirect map from two optional arrays.
 * Only the properties object is read; the element's own id is never used.
 */
package core.deserializers;

import app.system.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.application.Application;

import java.lang.reflect.Type;

public class ApplicationDeserializer implements JsonDeserializer {

    public Application parseApplication(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject data = json.getAsJsonObject();
        JsonObject properties = data.getAsJsonObject("properties");

        Application application = new Application();
        application.setAppId(JsonUtils.getIntOrNull(properties, "app_id"));
        application.setAppName(JsonUtils.getString(properties, "appName"));
        application.setAppType(JsonUtils.getString(properties, "type"));
        application.setLogo(JsonUtils.getString(properties, "logo"));
        application.setSatId(JsonUtils.getIntOrNull(properties, "sat_id"));
        application.setKdsId(JsonUtils.getIntOrNull(properties, "kds_id"));
        application.setCreatedAt(JsonUtils.getString(properties, "created_at"));
        application.setUpdatedAt(JsonUtils.getString(properties, "updated_at"));
        application.setDeletedAt(JsonUtils.getString(properties, "deleted_at"));

        JsonArray modules = JsonUtils.getJsonArray(properties, "modules");
        if (modules != null) {
            // Each module entry must be a JSON primitive readable as a string. Its values are
            // appended in array order to the list the Application already holds, and nothing here
            // clears that list first.
            modules.forEach(jsonElement -> {
                application.getModules().add(jsonElement.getAsString());
            });
        }

        JsonArray redirects = JsonUtils.getJsonArray(properties, "redirects");
        if (redirects != null) {
            redirects.forEach(jsonElement -> {
                JsonObject redirect = jsonElement.getAsJsonObject();
                String from = JsonUtils.getString(redirect, "from");
                // Redirects whose from is missing or empty are skipped, so [{from "A", to "B"},
                // {from "", to "C"}] adds only A to B. Each redirect entry must be a JSON object,
                // or getAsJsonObject throws.
                if (from != null && !from.isEmpty()) {
                    application.getPrinterRedirects().put(from, JsonUtils.getString(redirect, "to"));
                }
            });
        }

        return application;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseApplication(json, typeOfT, context);
    }
}
