/*
 * Builds a ProductReference from a JSON resource and rebuilds the product's attributes from
 * "relationships". Scalar fields come from "properties" through ReflectiveMapper, and then the
 * code is normalised. The code handles two layouts, and only one is used. When a "grids"
 * relationship exists, its non-deleted entries become the options of one attribute whose id is the
 * product id, and the method returns without reading "attributes". Otherwise each attribute under
 * "attributes" is mapped together with its options, taken from "options" or "attribute-options".
 * Deleted entries are skipped at every level.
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
import core.invoice.model.Attribute;
import core.invoice.model.AttributeOption;
import core.invoice.model.ProductReference;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;

public class OrderDeserializer2 implements JsonDeserializer<ProductReference> {
    @Override
    public ProductReference deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        JsonObject properties = obj.getAsJsonObject("properties");

        ReflectiveMapper mapper = new ReflectiveMapper();
        ProductReference model = mapper.mapTo(ProductReference.class, properties);

        // strip leading zeros, keeping a single "0"
        if (model.getCode() != null) {
            // For example, "000123" becomes "123" and "000" becomes "0". The lookahead keeps the
            // last zero, so an all-zero code never turns into an empty string.
            model.setCode(model.getCode().replaceFirst("^0+(?!$)", ""));
        }

        JsonObject relationships = JsonUtils.getJsonObject(obj, "relationships");
        // Without relationships, the model keeps only its mapped properties and gets no attributes
        // here.
        if (relationships == null) return model;

        JsonObject grids_relationship = JsonUtils.getJsonObject(relationships, "grids");

        JsonArray attributes_array;
        JsonObject attributes_relationship;

        if (!FormatUtils.isNull(grids_relationship)) {
            Attribute attribute = new Attribute();
            // Grid entries have no attribute of their own, so the product id serves as the
            // attribute id for every grid option.
            String productId = FormatUtils.integerToStringOrNull(model.getProductId());
            attribute.setId(productId);

            JsonArray gridsArray = grids_relationship.getAsJsonArray("data");

            gridsArray.forEach(jsonElement -> {
                JsonObject d = jsonElement.getAsJsonObject();

                JsonObject i_properties = JsonUtils.getJsonObject(d, "properties");
                if (FormatUtils.isNull(i_properties)) return;

                String deletedAt = JsonUtils.getString(i_properties, "deleted_at");
                // An entry counts as deleted when deleted_at has text. Entries without properties
                // are skipped as well. Only the entry id is kept on the option.
                if (!FormatUtils.isEmptyText(deletedAt)) return;

                AttributeOption option = new AttributeOption();
                option.setId(JsonUtils.getString(d, "id"));

                attribute.getOptions().add(option);
            });

            // If every grid entry was deleted or had no properties, no attribute is added, so the
            // model can end with an empty attribute list.
            if (!attribute.getOptions().isEmpty()) {
                model.getAttributes().add(attribute);
            }

            // Returning here means an "attributes" relationship is ignored whenever "grids" is
            // present.
            return model;
        } else {
            attributes_relationship = JsonUtils.getJsonObject(relationships, "attributes");
        }

        if (attributes_relationship == null) return model;

        attributes_array = attributes_relationship.getAsJsonArray("data");

        attributes_array.forEach(jsonElement -> {
            JsonObject d = jsonElement.getAsJsonObject();
            Attribute attribute = new ReflectiveMapper().mapTo(Attribute.class, d.getAsJsonObject("properties"));
            attribute.setId(d.get("id").getAsString());
            // A deleted attribute is dropped before its options are read, so none of its options
            // reach the model.
            if (attribute.getDeletedAt() != null) return; //skip attributes deleted

            JsonObject attribute_relationships = JsonUtils.getJsonObject(d, "relationships");
            if (attribute_relationships == null) return;

            JsonObject options_relationship = JsonUtils.getJsonObject(attribute_relationships, "options");
            if (options_relationship == null) {
                // Options may be listed under either key, and "options" is tried first.
                options_relationship = JsonUtils.getJsonObject(attribute_relationships, "attribute-options");
            }
            // An attribute with no relationships or no options relationship is not added at all.
            // One whose options array is empty, or whose options were all deleted, is still added
            // with an empty option list.
            if (options_relationship == null) return;

            JsonArray options_array = options_relationship.getAsJsonArray("data");

            options_array.forEach(iJsonElement -> {
                JsonObject i = iJsonElement.getAsJsonObject();
                AttributeOption option = new ReflectiveMapper().mapTo(AttributeOption.class, i.getAsJsonObject("properties"));
                option.setId(i.get("id").getAsString());
                if (option.getDeletedAt() != null) return;

                attribute.getOptions().add(option);
            });

            model.getAttributes().add(attribute);
        });

        return model;
    }
}
