/*
 * Builds a Promotion from a JSON resource. The "properties" object is mapped with
 * ReflectiveMapper, except week_days, which is copied by hand. Each optional relationship then
 * fills one list on the model: products, selections, discount target selections, price ranges and
 * freebies are each read from the "data" array of their relationship. A missing relationship
 * leaves its list as the model created it. Only products and freebies get an id from the JSON,
 * while selections and price ranges keep just their mapped properties.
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
import core.data.model.promotion.PriceRange;
import core.data.model.promotion.Product;
import core.data.model.promotion.Promotion;
import core.data.model.promotion.Selection;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;

public class PromotionDeserializer implements JsonDeserializer<Promotion> {
    @Override
    public Promotion deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        JsonObject properties = obj.getAsJsonObject("properties");

        // week_days is taken out before mapping and added by hand below
        JsonArray all_week_days = JsonUtils.getJsonArray(properties, "week_days");
        // Gson's remove changes the caller's JSON tree in place, so after this call the incoming
        // properties object no longer holds week_days.
        properties.remove("week_days");

        Promotion model = new ReflectiveMapper().mapTo(Promotion.class, properties);
        model.setId(JsonUtils.getString(obj, "id"));


        if (!FormatUtils.isNull(all_week_days)) {
            for (JsonElement e : all_week_days) {
                // Each day is stored as a string. An element that is an object or array makes
                // getAsString throw.
                model.getWeekDays().add(e.getAsString());
            }
        }

        JsonObject relationships = JsonUtils.getJsonObject(obj, "relationships");
        // The week days are already set before this early return, so they are kept even when no
        // relationships exist.
        if (FormatUtils.isNull(relationships)) return model;

        JsonObject products = JsonUtils.getJsonObject(relationships, "products");
        if (!FormatUtils.isNull(products)) {
            products.getAsJsonArray("data").forEach(jsonElement -> {
                JsonObject o = jsonElement.getAsJsonObject();

                JsonObject productProperties = o.getAsJsonObject("properties");
                Product product = new ReflectiveMapper().mapTo(Product.class, productProperties);
                // The related resource's own id becomes the product id, set after mapping so it
                // replaces whatever the mapper put there.
                product.setProductId(JsonUtils.getString(o, "id"));
                model.getProducts().add(product);
            });
        }

        JsonObject selections = JsonUtils.getJsonObject(relationships, "selections");
        if (!FormatUtils.isNull(selections)) {
            selections.getAsJsonArray("data").forEach(jsonElement -> {
                JsonObject o = jsonElement.getAsJsonObject();

                JsonObject selectionProperties = o.getAsJsonObject("properties");
                Selection selection = new ReflectiveMapper().mapTo(Selection.class, selectionProperties);
                model.getSelections().add(selection);
            });
        }

        JsonObject discountSelections = JsonUtils.getJsonObject(relationships, "discount_target_selections");
        if (!FormatUtils.isNull(discountSelections)) {
            discountSelections.getAsJsonArray("data").forEach(jsonElement -> {
                JsonObject o = jsonElement.getAsJsonObject();

                JsonObject selectionProperties = o.getAsJsonObject("properties");
                Selection selection = new ReflectiveMapper().mapTo(Selection.class, selectionProperties);
                // Discount target selections use the same Selection type as selections but go into
                // a separate list.
                model.getDiscountTargetSelections().add(selection);
            });
        }

        JsonObject priceRanges = JsonUtils.getJsonObject(relationships, "price_ranges");
        if (!FormatUtils.isNull(priceRanges)) {
            priceRanges.getAsJsonArray("data").forEach(jsonElement -> {
                JsonObject o = jsonElement.getAsJsonObject();

                JsonObject priceRangeProperties = o.getAsJsonObject("properties");

                PriceRange range = new ReflectiveMapper().mapTo(PriceRange.class, priceRangeProperties);
                model.getPriceRanges().add(range);
            });
        }

        JsonObject freebies = JsonUtils.getJsonObject(relationships, "freebies");
        if (!FormatUtils.isNull(freebies)) {
            freebies.getAsJsonArray("data").forEach(jsonElement -> {
                JsonObject o = jsonElement.getAsJsonObject();

                JsonObject freebieProperties = o.getAsJsonObject("properties");

                Product freebie = new ReflectiveMapper().mapTo(Product.class, freebieProperties);
                // the freebie's own price is kept even when the nested product replaces it
                Double price = freebie.getPrice();

                JsonObject productFreebie = freebieProperties.getAsJsonObject("product");
                if (!FormatUtils.isNull(productFreebie)) {
                    // When a nested "product" object exists, the whole model is rebuilt from it,
                    // so every field except price and product id comes from the nested product.
                    // For example, a freebie priced 0.0 with a nested product priced 10.0 ends
                    // with price 0.0.
                    freebie = new ReflectiveMapper().mapTo(Product.class, productFreebie);
                }

                freebie.setPrice(price);
                // product_id is read from the freebie's properties, not from the nested product,
                // and overwrites what either mapping set.
                freebie.setProductId(JsonUtils.getString(freebieProperties, "product_id"));

                model.getFreebies().add(freebie);
            });
        }

        return model;
    }
}
