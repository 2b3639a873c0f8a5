/*
 * Builds a PriceList2 that represents a product. ProductDeserializer2 first fills the generic
 * fields from the element. Then the product-specific values from properties, and the id from the
 * root, are set over that result. SKU attributes come either from a non-empty "grids" array,
 * folded into a single attribute, or else from "attributes". Last, each composition becomes its
 * own PriceList2 with attributes. In those, options explicitly marked unavailable for sale are
 * dropped.
 */
package core.deserializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import core.deserializers.ProductDeserializer2;

import core.data.model.pricing.PriceList2;
import core.invoice.model.Attribute;
import core.invoice.model.AttributeOption;

import app.system.FormatUtils;
import app.system.JsonUtils;

import java.lang.reflect.Type;

public class ProductDeserializer implements JsonDeserializer {

    public PriceList2 parse(JsonElement element, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // Parse raiz
        final JsonObject root = element.getAsJsonObject();
        final JsonObject object = root.getAsJsonObject("properties");

        // Parse do produto genérico
        final PriceList2 product = new ProductDeserializer2<>(new PriceList2())
                .parseProduct(element, type, jsonDeserializationContext);

        // Parse dos dados específicos
        product.setProductId(JsonUtils.getString(object, "product_id"));
        // These setters, together with product_id just above, run after the generic parse, so they
        // replace any value it gave these fields.
        product.setType(JsonUtils.getString(object, "type"));
        // The id comes from the root object, not from properties. The grid attribute below reuses
        // it as its own id.
        product.setId(JsonUtils.getString(root, "id"));
        product.setName(JsonUtils.getString(object, "name"));
        product.setEligibleWholesale(JsonUtils.getBoolean(object, "flg_eligible_wholesale"));
        product.setDeletedAt(JsonUtils.getString(object, "deleted_at"));

        // Parse dos atributos do SKU
        JsonArray array;

        // Quando há um elemento "grids" não vazio, ele é usado no lugar de "attributes"
        if (FormatUtils.isNull(array = JsonUtils.getJsonArray(object, "grids")) || array.isEmpty()) {
            array = JsonUtils.getJsonArray(object, "attributes");
        } else {
            // All grid entries become options of one Attribute whose id is the product id. For
            // example, grids with entries for two sizes yield one attribute holding two options.
            final Attribute attr = new Attribute();
            attr.setId(product.getId());
            array.forEach(i -> {
               final JsonObject attributesObject = i.getAsJsonObject();
               final AttributeOption option = new AttributeOption();
               option.setId(JsonUtils.getString(attributesObject, "id"));
               option.setValue(JsonUtils.getString(attributesObject, "value"));
               attr.getOptions().add(option);
            });
            if (!attr.getOptions().isEmpty()) {
                product.getAttributes().add(attr);
            }
            // Clearing array stops the attributes loop below from running, so grids and attributes
            // are never combined.
            array = null;
        }
        if (array != null) {
            array.forEach(i -> {
                final JsonObject attributesObject = i.getAsJsonObject();
                // An attribute with no options array is still added, with an empty option list.
                final Attribute attr = new Attribute();
                attr.setId(JsonUtils.getString(attributesObject, "id"));
                final JsonArray optionsArray = JsonUtils.getJsonArray(attributesObject, "options");
                if (optionsArray != null) {
                    optionsArray.forEach(o -> {
                        final JsonObject optionObject = o.getAsJsonObject();
                        final AttributeOption option = new AttributeOption();
                        option.setId(JsonUtils.getString(optionObject, "id")); // Option ID
                        option.setValue(JsonUtils.getString(optionObject, "value"));
                        attr.getOptions().add(option);
                    });
                }
                product.getAttributes().add(attr);
            });
        }

        // Parse dos elementos compostos
        final JsonArray compositionsArray = JsonUtils.getJsonArray(object, "compositions");
        if (compositionsArray != null) {
            compositionsArray.forEach(i -> {
                final JsonObject compositionObject = i.getAsJsonObject();
                // The composition's "id" goes into productId, and its "composition_id" goes into
                // id.
                final PriceList2 composition = new PriceList2();
                composition.setProductId(JsonUtils.getString(compositionObject, "id"));
                composition.setValue(JsonUtils.getString(compositionObject, "value"));
                composition.setId(JsonUtils.getString(compositionObject, "composition_id")); // ID da composição
                final JsonArray attribArray = JsonUtils.getJsonArray(compositionObject, "attributes");
                if (attribArray != null) {
                    attribArray.forEach(_e -> {
                        final JsonObject attribObject = _e.getAsJsonObject();
                        final Attribute attribute = new Attribute();
                        attribute.setId(JsonUtils.getString(attribObject, "id"));

                        final JsonArray optionsArray = JsonUtils.getJsonArray(attribObject, "options");
                        if (optionsArray != null) {
                            optionsArray.forEach(ee -> {
                                final JsonObject optionObject = ee.getAsJsonObject();
                                final AttributeOption option = new AttributeOption();
                                option.setId(JsonUtils.getString(optionObject, "id")); // Option ID
                                option.setValue(JsonUtils.getString(optionObject, "value"));
                                final Boolean availableForSale = JsonUtils.getBooleanOrNull(optionObject, "available_for_sale");
                                // A missing or null available_for_sale counts as available, so
                                // only an explicit false drops the option. Options flagged true,
                                // null and false keep two.
                                option.setAvailableForSale(FormatUtils.isNull(availableForSale) || availableForSale);
                                if (option.isAvailableForSale()) {
                                    attribute.getOptions().add(option);
                                }
                            });
                        }
                        // The attribute is added even when every option was filtered out, leaving
                        // it with no options.
                        composition.getAttributes().add(attribute);
                    });
                }
                product.getCompositions().add(composition);
            });
        }
        return product;
    }

    /**
     * Returns parse's result as Object for the raw JsonDeserializer interface.
     */
    @Override
    public Object deserialize(JsonElement element, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        return parse(element, type, jsonDeserializationContext);
    }
}
