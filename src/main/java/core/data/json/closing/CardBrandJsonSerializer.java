/*
 * Turns a CardBrand into a Gson tree shaped as {type:"card-brand", id, properties:{name,
 * registered, declared}}, with the amounts parsed from strings into JSON numbers. Gson calls
 * serialize, which casts its argument and hands off to serializeCardBrand; the cast throws
 * ClassCastException for any other type.
 */
package core.data.json.closing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.data.model.closing.CardBrand;

import java.lang.reflect.Type;
import java.math.BigDecimal;

public class CardBrandJsonSerializer implements JsonSerializer {

    public CardBrandJsonSerializer() {

    }

    public JsonElement serializeCardBrand(CardBrand cardBrand, Type type, JsonSerializationContext jsc) {
        JsonObject element = new JsonObject();
        JsonObject properties = new JsonObject();

        properties.addProperty("name", cardBrand.getName());
        // registered must be a decimal string: "12.50" becomes the number 12.5, while null or
        // non-numeric text makes BigDecimal throw.
        properties.addProperty("registered", new BigDecimal(cardBrand.getRegistered()).doubleValue());

        // A null or empty declared amount skips parsing and is written raw, so null gives JSON
        // null and "" stays the string "".
        if (cardBrand.getDeclared() != null && !cardBrand.getDeclared().isEmpty()) {
            properties.addProperty("declared", new BigDecimal(cardBrand.getDeclared()).doubleValue());
        } else {
            properties.addProperty("declared", cardBrand.getDeclared());
        }
        element.addProperty("type", "card-brand");
        element.addProperty("id", cardBrand.getId());

        element.add("properties", properties);

        return element;
    }

    @Override
    public JsonElement serialize(Object o, Type type, JsonSerializationContext jsc) {
        return serializeCardBrand((CardBrand) o, type, jsc);
    }

}
