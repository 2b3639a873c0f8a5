/*
 * Turns a ProductStock into a compact Gson object with short keys: a numeric id, the balance under
 * "bl", an optional update time in seconds under "ts", the deletion value and a nested "atts"
 * array. Each stock attribute becomes an object holding its own balance and an inner "atts" array
 * of "id"/"vl" pairs taken from its options. Gson reaches toJson through serialize, which casts
 * the raw object to ProductStock.
 */
package core.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import app.system.FormatUtils;
import core.model.stock.ProductStock;

import java.lang.reflect.Type;

public class CatalogSerializer implements JsonSerializer {

    public JsonElement toJson(ProductStock productStock, Type type, JsonSerializationContext jsonSerializationContext) {

        JsonObject json = new JsonObject();

        json.addProperty("id", FormatUtils.parseIntegerOrNull(productStock.getId()));
        json.addProperty("bl", productStock.getBalance());

        // "ts" is sent in seconds
        if (!FormatUtils.isEmptyText(productStock.getUpdatedAt())) {
            // Integer division drops the milliseconds, so a parsed time of 5,999 ms is written as
            // 5. When the update text is empty, the "ts" key is left out entirely.
            json.addProperty("ts", FormatUtils.parseDateTimeNoMillis(productStock.getUpdatedAt()).getTime() / 1000L);
        }

        json.addProperty("deleted_at", productStock.getDeletedAt());

        JsonArray jsonAtts = new JsonArray();
        // getAttributes() and each getOptions() are iterated without null checks, so both must
        // return collections. An empty list still writes an empty "atts" array.
        productStock.getAttributes().forEach(i -> {
            JsonObject dObject = new JsonObject();
            dObject.addProperty("bl", i.getBalance());

            JsonArray sAtts = new JsonArray();
            i.getOptions().forEach(j -> {
                JsonObject eObject = new JsonObject();
                eObject.addProperty("id", FormatUtils.parseIntegerOrNull(j.getAttributeId()));
                eObject.addProperty("vl", FormatUtils.parseIntegerOrNull(j.getOptionId()));

                sAtts.add(eObject);
            });

            dObject.add("atts", sAtts);
            jsonAtts.add(dObject);
        });

        json.add("atts", jsonAtts);

        return json;
    }

    @Override
    public JsonElement serialize(Object object, Type type, JsonSerializationContext jsonSerializationContext) {
        return toJson((ProductStock) object, type, jsonSerializationContext);
    }

}
