/*
 * Builds a Category tree from a JSON element whose relationship object lists child ids and whose
 * sibling data array holds the full category elements. Top-level parsing drops elements that have
 * a parent. Each listed child is looked up by id in that array and parsed recursively with parents
 * allowed, so child categories appear only nested under their parent.
 */
package core.deserializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.invoice.model.Category;

import java.lang.reflect.Type;

public class CategoryDeserializer implements JsonDeserializer {

    /**
     * Entry used through deserialize: it always parses with allCategories false, so a category
     * that has a parent yields null here.
     */
    public Category parseCategory(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseCategory(json, false);
    }

    public Category parseCategory(JsonElement json, boolean allCategories) throws JsonParseException {
        JsonObject data = json.getAsJsonObject();
        JsonObject properties = data.getAsJsonObject("properties");
        // Null when the element has no data member. It is only iterated once a child id needs
        // resolving, so it must be present whenever children are listed.
        JsonArray data2 = data.getAsJsonArray("data");
        Category category = new Category();
        
        if (data.has("id") && !data.get("id").isJsonNull()) {
            category.setId(data.get("id").getAsString());
        }
        
        if (properties.has("name") && !properties.get("name").isJsonNull()) {
            category.setName(properties.get("name").getAsString());
        }
        
        if (properties.has("name_order") && !properties.get("name_order").isJsonNull()) {
            category.setNameOrder(properties.get("name_order").getAsString());
        }
        
        if (properties.has("icon") && !properties.get("icon").isJsonNull()) {
            category.setIcon(properties.get("icon").getAsString());
        }
        
        if (properties.has("order") && !properties.get("order").isJsonNull()) {
            category.setOrder(properties.get("order").getAsString());
        }
        
        if (properties.has("next_category_id") && !properties.get("next_category_id").isJsonNull()) {
            category.setNextCategoryId(properties.get("next_category_id").getAsString());
        }
        
        if (properties.has("deleted_at") && !properties.get("deleted_at").isJsonNull()) {
            category.setDeletedAt(properties.get("deleted_at").getAsString());
        }
        
        if (data.has("relationship") && !data.get("relationship").isJsonNull() && data.get("relationship").isJsonObject()) {
            JsonObject relationship = data.getAsJsonObject("relationship");
            // Without allCategories, any element whose relationship names a parent returns null
            // before its children are read, so callers collecting top-level categories must drop
            // nulls.
            if (!allCategories && relationship.has("parent")) {
                return null;
            }
            if (relationship.has("children") && !relationship.get("children").isJsonNull() && relationship.get("children").isJsonObject()) {
                JsonObject children = relationship.getAsJsonObject("children");
                JsonArray childData = children.getAsJsonArray("data");
                for (JsonElement element : childData) {
                    JsonObject childElement = element.getAsJsonObject();
                    // Procura o filho na lista completa de categorias e o processa recursivamente
                    for (JsonElement element2 : data2) {
                        JsonObject dataObj = element2.getAsJsonObject();

                        // Ids are compared as JSON elements, so a string "3" does not match a
                        // number 3.
                        if (dataObj.get("id").equals(childElement.get("id"))) {
                            // The child is given the same data array so the recursive call can
                            // resolve its own children; this writes into the shared element
                            // itself.
                            dataObj.add("data", data2);
                            // Recursion passes true so the child is kept even though it has a
                            // parent. A child id that is absent from data is skipped silently.
                            category.getChildren().add(parseCategory(dataObj, true));
                            break;
                        }
                    }
                }
            }
            return category;
        } else {
            return category;
        }
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseCategory(json, typeOfT, context);
    }
}
