/*
 * Serializes a PaymentLine as {type:"payment-method", id, properties:{name, registered,
 * declared}}, plus a card-brands relationship holding each brand's toJsonElement output when there
 * are brands. Amounts are parsed from strings the same way CardBrandJsonSerializer parses them.
 */
package core.data.json.closing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.data.model.closing.CardBrand;
import core.data.model.closing.PaymentLine;

import java.lang.reflect.Type;
import java.math.BigDecimal;

public class PaymentMethodJsonSerializer implements JsonSerializer {

    public PaymentMethodJsonSerializer() {

    }

    public JsonElement serializePaymentMethod(PaymentLine pl, Type type, JsonSerializationContext jsc) {
        JsonObject element = new JsonObject();
        JsonObject properties = new JsonObject();
        JsonObject relationships = new JsonObject();

        properties.addProperty("name", pl.getName());

        // registered must parse as a decimal: "100.0" becomes 100.0, while null or non-numeric
        // text makes BigDecimal throw.
        properties.addProperty("registered", new BigDecimal(pl.getRegistered()).doubleValue());

        // A null or empty declared amount skips parsing and is written raw, giving JSON null or
        // the empty string.
        if (pl.getDeclared() != null && !pl.getDeclared().isEmpty()) {
            properties.addProperty("declared", new BigDecimal(pl.getDeclared()).doubleValue());
        } else {
            properties.addProperty("declared", pl.getDeclared());
        }

        // Unlike the closing's payment list, a null card-brand list is accepted here and treated
        // like an empty one.
        if (pl.getCardBrands() != null && !pl.getCardBrands().isEmpty()) {
            JsonObject cardBrands = new JsonObject();
            JsonArray cardBrandsArray = new JsonArray();

            for (CardBrand cardBrand : pl.getCardBrands()) {
                cardBrandsArray.add(cardBrand.toJsonElement());
            }

            cardBrands.add("data", cardBrandsArray);

            relationships.add("card-brands", cardBrands);
        }

        element.addProperty("type", "payment-method");
        element.addProperty("id", pl.getId());

        element.add("properties", properties);

        // Left out entirely when there are no card brands.
        if (relationships.size() > 0) {
            element.add("relationships", relationships);
        }

        return element;
    }

    @Override
    public JsonElement serialize(Object o, Type type, JsonSerializationContext jsc) {
        return serializePaymentMethod((PaymentLine) o, type, jsc);
    }

}
