/*
 * Turns a Gson element with a "properties" object and an optional "relationships" object into a
 * Period. It takes start, end and deleted-at strings from properties, then collects day numbers
 * from the related "days" entries. The deserialize entry point hands straight to parse.
 */
package core.deserializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import core.data.model.pricing.Period;

import app.system.JsonUtils;

import java.lang.reflect.Type;

public class PeriodDeserializer implements JsonDeserializer {

    public Period parse(JsonElement element, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        final JsonObject rootObject = element.getAsJsonObject();
        final JsonObject object = rootObject.getAsJsonObject("properties");
        final Period period = new Period();
        period.setStart(JsonUtils.getString(object, "start"));
        period.setEnd(JsonUtils.getString(object, "end"));
        period.setDeletedAt(JsonUtils.getString(object, "deleted_at"));
        final JsonObject relationships = JsonUtils.getJsonObject(rootObject, "relationships");
        // With no relationships object, the period is returned with only its three properties set,
        // and its days list is left as Period creates it.
        if (relationships == null) {
            return period;
        }
        final JsonArray days = JsonUtils.getJsonArray(relationships, "days");
        if (days != null) {
            // Each days entry adds the integer at its properties.start, in array order. Entries
            // with no properties object or no integer start are skipped, so three entries where
            // one lacks start add two days.
            days.forEach(i -> {
                final JsonObject projectionObject = JsonUtils.getJsonObject(i.getAsJsonObject(), "properties");
                if (projectionObject != null) {
                    final Integer day = JsonUtils.getIntOrNull(projectionObject, "start");
                    if (day != null) {
                        period.getDays().add(day);
                    }
                }
            });
        }
        return period;
    }

    /**
     * The raw JsonDeserializer interface requires an Object return, so this just returns parse's
     * PriceList-free Period result.
     */
    @Override
    public Object deserialize(JsonElement element, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        return parse(element, type, jsonDeserializationContext);
    }
}
