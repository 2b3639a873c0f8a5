/*
 * Maps one series resource object to a Serie: type, name, current number and an optional
 * deleted_at. CompanyDeserializer calls parseSerie directly for each series relation. deserialize
 * is the Gson entry point and only forwards to parseSerie.
 */
package core.deserializers2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.company.Serie;

import java.lang.reflect.Type;

public class SerieDeserializer implements JsonDeserializer {

    /**
     * typeOfT and context are never read, which is why the direct calls from CompanyDeserializer
     * can pass null for both.
     */
    public Serie parseSerie(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject item = json.getAsJsonObject();
        JsonObject properties = item.getAsJsonObject("properties");

        Serie serie = new Serie();
        serie.setId(item.get("id").getAsInt());
        serie.setType(properties.get("type").isJsonNull() ? null : properties.get("type").getAsString());
        serie.setName(properties.get("name").isJsonNull() ? null : properties.get("name").getAsString());
        // current_number must be integral: 12 and "12" both give 12, and a JSON null stays null.
        serie.setCurrentNumber(
                properties.get("current_number").isJsonNull() ? null : properties.get("current_number").getAsInt());

        if (properties.has("deleted_at") && !properties.get("deleted_at").isJsonNull())
            serie.setDeletedAt(properties.get("deleted_at").getAsString());

        return serie;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return parseSerie(json, typeOfT, context);
    }

}
