/*
 * Turns one JSON element into a StockEntry. The properties object is mapped reflectively onto a
 * new instance, and the element's id is applied afterwards, replacing anything the mapper left
 * there. The product deserializer also calls it for the data of a stock-movement-cost relation.
 */
package core.deserializers;

import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.invoice.model.StockEntry;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;

public class ProductCostDeserializer implements JsonDeserializer {

    public StockEntry parseProductCost(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject data = json.getAsJsonObject();
        JsonObject properties = data.getAsJsonObject("properties");

        // Mapeia os campos de properties diretamente para a entidade
        StockEntry stockEntry = new ReflectiveMapper().mapTo(StockEntry.class, properties);
        stockEntry.setId(JsonUtils.getString(data, "id"));

        return stockEntry;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseProductCost(json, typeOfT, context);
    }

}
