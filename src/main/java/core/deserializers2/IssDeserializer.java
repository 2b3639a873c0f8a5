/*
 * Maps one JSON resource object to an IssqnGroup, reading five keys from "properties" plus an
 * optional deleted_at. deserialize is the Gson entry point and only forwards to parseIss.
 */
package core.deserializers2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.d.c.h.issqn.IssqnGroup;

import java.lang.reflect.Type;

public class IssDeserializer implements JsonDeserializer {

    public IssqnGroup parseIss(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject item = json.getAsJsonObject();
        JsonObject properties = item.getAsJsonObject("properties");

        IssqnGroup iss = new IssqnGroup();
        iss.setId(item.get("id").getAsInt());
        iss.setName(properties.get("name").isJsonNull() ? null : properties.get("name").getAsString());
        // valiq is stored as a string, so a JSON number such as 2.5 becomes "2.5" through
        // getAsString. indiss and indincentivo are also kept as strings.
        iss.setIssRate(properties.get("valiq").isJsonNull() ? null : properties.get("valiq").getAsString());
        iss.setIssIndiss(properties.get("indiss").isJsonNull() ? null : properties.get("indiss").getAsString());
        iss.setIncentiveIndicator(
                properties.get("indincentivo").isJsonNull() ? null : properties.get("indincentivo").getAsString());
        // A JSON null flg_default becomes false.
        iss.setDefaultFlag(properties.get("flg_default").isJsonNull() ? false : properties.get("flg_default").getAsBoolean());
        if (properties.has("deleted_at") && !properties.get("deleted_at").isJsonNull())
            iss.setDeletedAt(properties.get("deleted_at").getAsString());

        return iss;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return parseIss(json, typeOfT, context);
    }
}
