/*
 * Builds a PriceList from a Gson element. The id comes from the top level and the scalar settings
 * come from the nested "properties" object. Three optional arrays under properties are then read
 * into the price list's collections: customer categories, product categories and module
 * references. Any array that is absent is skipped, and the matching list keeps whatever PriceList
 * starts it with.
 */
package core.deserializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import core.data.model.customer.CustomerCategory;
import core.data.model.pricing.PriceList;
import core.invoice.model.Category;

import app.system.JsonUtils;

import java.lang.reflect.Type;

public class PriceListDeserializer implements JsonDeserializer {

    public PriceList parse(JsonElement element, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        final JsonObject rootObject = element.getAsJsonObject();
        final JsonObject object = rootObject.getAsJsonObject("properties");
        final PriceList priceList = new PriceList();
        // Only the id is read from the root object; every other value below comes from properties.
        priceList.setId(JsonUtils.getString(rootObject, "id"));
        priceList.setName(JsonUtils.getString(object, "name"));
        priceList.setSchedule(JsonUtils.getBoolean(object, "schedule"));
        priceList.setInitialDate(JsonUtils.getString(object, "initial_date"));
        priceList.setEndDate(JsonUtils.getString(object, "end_date"));
        // Order is read with getIntOrZero, unlike the category ids below, which use getIntOrNull.
        priceList.setOrder(JsonUtils.getIntOrZero(object, "order"));
        priceList.setMinWholesaleValue(JsonUtils.getString(object, "min_wholesale_value"));
        priceList.setAvailable(JsonUtils.getBoolean(object, "available"));
        priceList.setFlgHourly(JsonUtils.getBoolean(object, "flg_hourly"));
        priceList.setDeletedAt(JsonUtils.getString(object, "deleted_at"));
        final JsonArray customerCategories = JsonUtils.getJsonArray(object, "customer_categories");
        if (customerCategories != null) {
            // Every array element must be a JSON object, because getAsJsonObject throws
            // IllegalStateException on anything else, and that aborts the whole parse.
            customerCategories.forEach(i -> {
                final JsonObject o = i.getAsJsonObject();
                final CustomerCategory category = new CustomerCategory();
                // Customer category ids are read as integers, while product category ids below are
                // kept as strings.
                category.setId(JsonUtils.getIntOrNull(o, "id"));
                category.setName(JsonUtils.getString(o, "name"));
                priceList.getCustomerCategories().add(category);
            });
        }
        final JsonArray productCategories = JsonUtils.getJsonArray(object, "product_categories");
        if (productCategories != null) {
            productCategories.forEach(i -> {
                final JsonObject o = i.getAsJsonObject();
                final Category category = new Category();
                category.setId(JsonUtils.getString(o, "id"));
                category.setName(JsonUtils.getString(o, "name"));
                priceList.getProductCategories().add(category);
            });
        }
        final JsonArray modules = JsonUtils.getJsonArray(object, "modules");
        if (modules != null) {
            modules.forEach(i -> {
                final JsonObject o = i.getAsJsonObject();
                // Modules without a reference are skipped. Repeated references are all kept, in
                // array order.
                final String ref = JsonUtils.getString(o, "reference");
                if (ref != null) {
                    priceList.getModules().add(ref);
                }
            });
        }
        return priceList;
    }

    /**
     * Returns parse's result as Object to satisfy the raw JsonDeserializer interface.
     */
    @Override
    public Object deserialize(JsonElement element, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        return parse(element, type, jsonDeserializationContext);
    }
}
