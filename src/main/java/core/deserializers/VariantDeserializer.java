/*
 * Builds a ProductStock balance record from a flat JSON object. The id, overall balance, update
 * time and deletion mark come from top-level keys, and per-option balances come from either
 * "grids" or "atts". A non-empty "grids" array wins and "atts" is then not read: each grid entry
 * becomes one attribute with a single option whose attribute id is the product's own id. Otherwise
 * each "atts" entry becomes an attribute whose options come from its own nested "atts" array.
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
import core.model.stock.ProductStock;
import core.model.stock.StockAttribute;
import core.model.stock.StockAttributeOption;

import java.lang.reflect.Type;
import java.util.Date;

public class VariantDeserializer implements JsonDeserializer<ProductStock> {
    @Override
    public ProductStock deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        ProductStock wrapper = new ProductStock();
        wrapper.setId(JsonUtils.getString(obj, "id"));
        wrapper.setBalance(JsonUtils.getDoubleOrNull(obj, "bl_signed_without_atts"));

        // "ts" is in seconds
        Long timestamp = JsonUtils.getLongOrNull(obj, "ts");
        if (!FormatUtils.isNull(timestamp)) {
            // Date expects milliseconds, so a ts of 2 becomes 2000.
            wrapper.setUpdatedAt(FormatUtils.formatDateTime(new Date(timestamp * 1000L)));
        }

        wrapper.setDeletedAt(JsonUtils.getString(obj, "deleted_at"));

        JsonArray gridArray = JsonUtils.getJsonArray(obj, "grids");

        // An empty grids array is treated like a missing one, so the code falls through to "atts".
        if (!FormatUtils.isNull(gridArray) && !gridArray.isEmpty()) {
            for (JsonElement jsonElement : gridArray) {
                JsonObject gObj = jsonElement.getAsJsonObject();

                StockAttribute attribute = new StockAttribute();
                attribute.setBalance(JsonUtils.getDoubleOrNull(gObj, "bl_signed"));

                StockAttributeOption option = new StockAttributeOption();
                // Grid options reuse the product id as their attribute id, so every grid option
                // shares one attribute id.
                option.setAttributeId(wrapper.getId());
                option.setOptionId(JsonUtils.getString(gObj, "id"));

                attribute.getOptions().add(option);
                wrapper.getAttributes().add(attribute);
            }

            return wrapper;
        }

        JsonArray attArray = JsonUtils.getJsonArray(obj, "atts");
        // When neither grids nor atts is present, the record keeps only its top-level fields.
        if (FormatUtils.isNull(attArray)) return wrapper;

        for (JsonElement jsonElement : attArray) {
            JsonObject aObj = jsonElement.getAsJsonObject();

            StockAttribute attribute = new StockAttribute();
            attribute.setBalance(JsonUtils.getDoubleOrNull(aObj, "bl_signed"));

            JsonArray optArray = JsonUtils.getJsonArray(aObj, "atts");
            // An entry without a nested "atts" array is still added, with its balance and no
            // options.
            if (FormatUtils.isNull(optArray)) { wrapper.getAttributes().add(attribute); continue; }

            for (JsonElement i : optArray) {
                JsonObject iObj = i.getAsJsonObject();

                StockAttributeOption option = new StockAttributeOption();
                // In nested entries, "id" becomes the attribute id and "vl" the option id.
                option.setAttributeId(JsonUtils.getString(iObj, "id"));
                option.setOptionId(JsonUtils.getString(iObj, "vl"));

                attribute.getOptions().add(option);
            }

            wrapper.getAttributes().add(attribute);
        }
        return wrapper;
    }
}
