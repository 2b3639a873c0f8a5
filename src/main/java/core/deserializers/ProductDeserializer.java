/*
 * Builds a CatalogItem (single product or combo) from a Json:API resource and derives its display
 * prices. Plain fields come from "properties"; the relationships then yield the category id and
 * the priced option groups: for a combo each child product's relationships, otherwise the
 * product's own relationships. For each group the cheapest required additionals, grid entries and
 * attribute options are added to the start value, and any non-zero option price marks the item as
 * start-from. Finally a products relationship replaces the value with the sum of its children and,
 * with stock control on, fills the minimum composition groups.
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
import core.invoice.model.AdditionalItem;
import core.invoice.model.CatalogItem;
import core.invoice.model.ProductAdditionalGroup;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Deserializa item (produto/combo) do formato Json:API
 */
public class ProductDeserializer implements JsonDeserializer {

    /**
     * Expects an object whose "properties" member is an object, since its fields are read without
     * a presence check; "included" is optional and is only searched for entries matching child
     * ids.
     */
    public CatalogItem parseProduct(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {

        JsonObject jo = je.getAsJsonObject();

        JsonObject attributes = jo.getAsJsonObject("properties");

        JsonArray intercludes = jo.getAsJsonArray("included");

        // Each scalar field is copied only when present and not JSON null, so absent keys leave
        // the model's defaults in place.
        CatalogItem product = new CatalogItem();
        if (jo.has("id") && !jo.get("id").isJsonNull()) {
            product.setId(jo.get("id").getAsString());
        }

        if (jo.has("type") && !jo.get("type").isJsonNull()) {
            product.setType(jo.get("type").getAsString());
        }

        if (attributes.has("code") && !attributes.get("code").isJsonNull()) {
            product.setCode(attributes.get("code").getAsString());
        }

        if (attributes.has("name") && !attributes.get("name").isJsonNull()) {
            product.setName(attributes.get("name").getAsString());
        }

        if (attributes.has("name_order") && !attributes.get("name_order").isJsonNull()) {
            product.setNameOrder(attributes.get("name_order").getAsString());
        }

        if (attributes.has("unitary_value") && !attributes.get("unitary_value").isJsonNull()) {
            product.setValue(attributes.get("unitary_value").getAsDouble());
        }

        if (attributes.has("available_for_sale") && !attributes.get("available_for_sale").isJsonNull()) {
            product.setAvailableForSale(attributes.get("available_for_sale").getAsBoolean());
        }

        if (attributes.has("image") && !attributes.get("image").isJsonNull()) {
            product.setImage(attributes.get("image").getAsString());
        }

        product.setTapFlgItem(JsonUtils.getBoolean(attributes, "tap_flg_item"));
        product.setTapFlgBeer(JsonUtils.getBoolean(attributes, "tap_flg_beer"));

        // The start value begins at the unit price and is raised below by the minimum charges of
        // required options; it is read back before each raise, so increases from additionals,
        // grids and attributes accumulate.
        product.setStartValue(product.getValue());
        product.setValidityAmount(JsonUtils.getIntOrNull(attributes, "validity_amount"));
        
        if (attributes.has("deleted_at") && !attributes.get("deleted_at").isJsonNull()) {
            product.setDeletedAt(attributes.get("deleted_at").getAsString());
        }

        // A product without a relationships object has no options to price, so its start value
        // stays equal to its unit price.
        if (!jo.has("relationships") || jo.get("relationships").isJsonNull() || !jo.get("relationships").isJsonObject()) {
            return product;
        }

        JsonObject relationships = jo.getAsJsonObject("relationships");

        // The category id is taken from relationships.category.data.id and ignored when any level
        // is missing or null.
        if (relationships.has("category") && !relationships.get("category").isJsonNull()) {
            if (relationships.get("category").isJsonObject()) {
                JsonObject relationships_category_data = relationships.getAsJsonObject("category");
                JsonObject relationships_category_data_data = JsonUtils.getJsonObject(relationships_category_data, "data");
                if (relationships_category_data_data != null && relationships_category_data_data.has("id") && !relationships_category_data_data.get("id").isJsonNull()) {
                    product.setCategoryId(relationships_category_data_data.get("id").getAsString());
                }
            }
        }

        // Each entry is a relationships object whose additionals, grids and attributes are priced
        // by the loop below.
        List<JsonObject> levelParts = new ArrayList<>();

        // For a combo, each child product contributes its own relationships, enriched with the
        // values the pricing needs; children without relationships are skipped and contribute
        // nothing.
        if (product.isCombo()) {
            JsonObject productsObject = JsonUtils.getJsonObject(relationships, "products");
            if (!FormatUtils.isNull(productsObject)) {
                JsonArray productsObjectData = JsonUtils.getJsonArray(productsObject, "data");
                if (!FormatUtils.isNull(productsObjectData)) {
                    productsObjectData.forEach((childProduct) -> {

                        JsonObject childProductJson = childProduct.getAsJsonObject();
                        JsonObject childProductAttributes = childProductJson.getAsJsonObject("properties");
                        JsonObject childRelationships = JsonUtils.getJsonObject(childProductJson, "relationships");

                        if (FormatUtils.isNull(childRelationships)) {
                            return;
                        }

                        // The child's entry in "included" is found by equal id and type elements;
                        // its charge_additionals_from and min_additionals are written into the
                        // child's relationships object, which changes the parsed JSON tree.
                        JsonObject includedItem = null;
                        if (!FormatUtils.isNull(intercludes)) {
                            for (JsonElement item : intercludes) {
                                JsonObject obj = item.getAsJsonObject();
                                if (obj.get("id").equals(childProductJson.get("id"))
                                        && obj.get("type").equals(childProductJson.get("type"))) {
                                    includedItem = obj.getAsJsonObject("properties");
                                    break;
                                }
                            }
                        }

                        if (!FormatUtils.isNull(includedItem)) {
                            childRelationships.addProperty("charge_additionals_from",
                                    JsonUtils.getString(includedItem, "charge_additionals_from"));

                            childRelationships.addProperty("min_additionals",
                                    JsonUtils.getString(includedItem, "min_additionals"));
                        }

                        // The child's amount is stored as product_amount so the additional charges
                        // below are multiplied by how many units of the child the combo holds.
                        childRelationships.addProperty("product_amount", JsonUtils.getString(childProductAttributes, "amount"));

                        levelParts.add(childRelationships);
                    });
                }
            }
        } else {
            // A single product is priced from its own relationships; unless they carry a non-zero
            // product_amount, its multiplier is one.
            levelParts.add(relationships);
        }

        for (JsonObject levelPart : levelParts) {

            // Additionals: the cheapest remaining unit value is kept as the per-unit charge, and
            // an empty or fully deleted list leaves it null, which adds nothing.
            JsonObject additionals = JsonUtils.getJsonObject(levelPart, "additionals");
            if (!FormatUtils.isNull(additionals)) {

                BigDecimal additionalChargeRequired = null;
                JsonArray additionalsArray = additionals.getAsJsonArray("data");
                for (JsonElement additional : additionalsArray) {

                    JsonObject additionalElement = additional.getAsJsonObject();
                    JsonObject additionalElementProperties = additionalElement.getAsJsonObject("properties");

                    // Deleted additionals are recognised by a non-null deleted_at, so they neither
                    // set the start-from flag nor affect the cheapest charge.
                    if (JsonUtils.getString(additionalElementProperties, "deleted_at") != null) {
                        continue;
                    }

                    BigDecimal additionalElementValue = FormatUtils.parseDecimalOrZero(JsonUtils.getString(additionalElementProperties, "unitary_value"));
                    if (!FormatUtils.isZeroDecimal(additionalElementValue)) {
                        product.setStartFrom(Boolean.TRUE);
                    }

                    // keeps the lowest value
                    if (FormatUtils.isNull(additionalChargeRequired) || additionalChargeRequired.compareTo(additionalElementValue) > 0) {
                        additionalChargeRequired = additionalElementValue;
                    }
                }

                // The required count and the charge-from position come from the level first and
                // from the product's own properties when the level lacks them.
                String quantityAdditionalFromText = JsonUtils.getString(levelPart, "min_additionals");
                if (FormatUtils.isEmptyText(quantityAdditionalFromText)) {
                    quantityAdditionalFromText = JsonUtils.getString(attributes, "min_additionals");
                }

                String additionalChargeFromText = JsonUtils.getString(levelPart, "charge_additionals_from");
                if (FormatUtils.isEmptyText(additionalChargeFromText)) {
                    additionalChargeFromText = JsonUtils.getString(attributes, "charge_additionals_from");
                }

                BigDecimal quantityAdditionalsFrom = FormatUtils.parseDecimalOrZero(quantityAdditionalFromText);

                BigDecimal additionalsFromPosition = FormatUtils.parseDecimalOrZero(additionalChargeFromText);
                // A non-zero charge-from is turned into a position by adding one; zero means
                // charging starts with the first additional.
                if (!FormatUtils.isZeroDecimal(additionalsFromPosition)) {
                    additionalsFromPosition = additionalsFromPosition.add(BigDecimal.ONE);
                }

                // Charged quantity is the required count minus that position; e.g. min 3 and
                // charge-from 1 give 3 - 2 = 1, while min 2 and charge-from 0 give 2.
                BigDecimal additionalsQuantityCharged = quantityAdditionalsFrom.subtract(additionalsFromPosition);
                BigDecimal amount = FormatUtils.parseDecimalOrZero(JsonUtils.getString(levelPart, "product_amount"));
                if (FormatUtils.isZeroDecimal(amount)) {
                    amount = BigDecimal.ONE;
                }

                // A negative charged quantity adds nothing. Otherwise quantity times cheapest
                // price times amount is added: charged 1, cheapest 2.50 and a combo amount of 2
                // add 5.00.
                if (!FormatUtils.isNull(additionalChargeRequired) && !FormatUtils.isNegativeDecimal(additionalsQuantityCharged)) {
                    BigDecimal additionalChargeApplied = additionalsQuantityCharged.multiply(additionalChargeRequired).multiply(amount);
                    BigDecimal productValue = FormatUtils.doubleToDecimalOrZero(product.getStartValue()).add(additionalChargeApplied);
                    product.setStartValue(productValue.doubleValue());
                }
            }

            JsonArray gridItems = null;
            JsonObject attributesItems = null;
            // Grids are priced when a grids object exists; only otherwise are attributes looked up
            // for this level.
            if (levelPart.has("grids") && levelPart.get("grids").isJsonObject()) {

                JsonObject gridsObject = levelPart.getAsJsonObject("grids");
                gridItems = gridsObject.getAsJsonArray("data");

                BigDecimal additionalChargeRequired = null;
                for (JsonElement g : gridItems) {

                    JsonObject gridElement = g.getAsJsonObject();
                    JsonObject gridElementProperties = gridElement.getAsJsonObject("properties");

                    // Unlike the other lists, a grid counts as deleted only when deleted_at is
                    // non-empty text.
                    if (!FormatUtils.isEmptyText(JsonUtils.getString(gridElementProperties, "deleted_at"))) {
                        continue;
                    }

                    BigDecimal gridElementValue = FormatUtils.parseDecimalOrZero(JsonUtils.getString(gridElementProperties, "unitary_value"));
                    if (!FormatUtils.isZeroDecimal(gridElementValue)) {
                        product.setStartFrom(Boolean.TRUE);
                    }

                    // keeps the lowest value
                    if (FormatUtils.isNull(additionalChargeRequired) || additionalChargeRequired.compareTo(gridElementValue) > 0) {
                        additionalChargeRequired = gridElementValue;
                    }
                }

                // The cheapest grid value is added once, without the required count or the product
                // amount; e.g. grids at 4.00 and 6.00 raise the start value by 4.00.
                if (!FormatUtils.isNull(additionalChargeRequired)) {
                    BigDecimal productValue = FormatUtils.doubleToDecimalOrZero(product.getStartValue()).add(additionalChargeRequired);
                    product.setStartValue(productValue.doubleValue());
                }
            } else {
                attributesItems = JsonUtils.getJsonObject(levelPart, "attributes");
            }

            // These locals are reassigned for each attribute in the loop below.
            BigDecimal additionalChargeRequired;
            BigDecimal quantityAdditionalsFrom;
            BigDecimal additionalsFromPosition;
            BigDecimal additionalsQuantityCharged;
            BigDecimal amount;
            if (!FormatUtils.isNull(attributesItems)) {
                JsonArray productAttributes = attributesItems.getAsJsonArray("data");
                for (JsonElement attribute : productAttributes) {

                    JsonObject attributeElement = attribute.getAsJsonObject();
                    JsonObject attributeElementProperties = attributeElement.getAsJsonObject("properties");
                    JsonObject attributeElementRelationships = attributeElement.getAsJsonObject("relationships");

                    // Attributes that are deleted, have no relationships, or have options under
                    // neither "options" nor "attribute-options" are skipped.
                    if (JsonUtils.getString(attributeElementProperties, "deleted_at") != null) {
                        continue;
                    }

                    if (attributeElementRelationships == null) {
                        continue;
                    }

                    JsonObject attributeOptionsElement = JsonUtils.getJsonObject(attributeElementRelationships, "options");
                    if (attributeOptionsElement == null) {
                        attributeOptionsElement = JsonUtils.getJsonObject(attributeElementRelationships, "attribute-options");
                    }
                    if (attributeOptionsElement == null) {
                        continue;
                    }

                    // The cheapest non-deleted option of this attribute is its per-unit charge; it
                    // is reset per attribute so each attribute is priced on its own.
                    additionalChargeRequired = null;
                    JsonArray optionsArray = attributeOptionsElement.getAsJsonArray("data");
                    for (JsonElement option : optionsArray) {

                        JsonObject optionElement = option.getAsJsonObject();
                        JsonObject optionElementProperties = optionElement.getAsJsonObject("properties");

                        if (JsonUtils.getString(optionElementProperties, "deleted_at") != null) {
                            continue;
                        }

                        BigDecimal optionElementValue = FormatUtils.parseDecimalOrZero(JsonUtils.getString(optionElementProperties, "unitary_value"));
                        if (!FormatUtils.isZeroDecimal(optionElementValue)) {
                            product.setStartFrom(Boolean.TRUE);
                        }

                        // keeps the lowest value
                        if (FormatUtils.isNull(additionalChargeRequired) || additionalChargeRequired.compareTo(optionElementValue) > 0) {
                            additionalChargeRequired = optionElementValue;
                        }
                    }

                    String additionalChargeType = JsonUtils.getString(attributeElementProperties, "charge");

                    // Here the attribute's charge_from gives the charge-from position and its min,
                    // held in amount, is the required count, while quantity holds the level's
                    // product_amount.
                    quantityAdditionalsFrom = FormatUtils.parseDecimalOrZero(JsonUtils.getString(attributeElementProperties, "charge_from"));

                    amount = FormatUtils.parseDecimalOrZero(JsonUtils.getString(attributeElementProperties, "min"));

                    additionalsFromPosition = quantityAdditionalsFrom;
                    if (!FormatUtils.isZeroDecimal(additionalsFromPosition)) {
                        additionalsFromPosition = quantityAdditionalsFrom.add(BigDecimal.ONE);
                    }

                    // Charged count is min minus position: min 2 with charge_from 0 gives 2, while
                    // min 1 with charge_from 1 gives 1 - 2 = -1 and so no charge.
                    additionalsQuantityCharged = amount.subtract(additionalsFromPosition);
                    BigDecimal quantity = FormatUtils.parseDecimalOrZero(JsonUtils.getString(levelPart, "product_amount"));
                    if (FormatUtils.isZeroDecimal(quantity)) {
                        quantity = BigDecimal.ONE;
                    }

                    if (!FormatUtils.isNull(additionalChargeRequired) && !FormatUtils.isNegativeDecimal(additionalsQuantityCharged)) {

                        // Without CUMULATIVE charge the cheapest option is added once per unit,
                        // even when the charged count is zero; with it, the cheapest option is
                        // multiplied by the charged count. E.g. min 2, charge_from 0, cheapest
                        // 3.00: cumulative adds 6.00, otherwise 3.00, each times the quantity.
                        BigDecimal total = additionalChargeRequired;

                        if ("CUMULATIVE".equalsIgnoreCase(additionalChargeType)) {
                            total = additionalsQuantityCharged.multiply(additionalChargeRequired);
                        }

                        BigDecimal additionalChargeApplied = total.multiply(quantity);
                        BigDecimal productValue = FormatUtils.doubleToDecimalOrZero(product.getStartValue());
                        product.setStartValue(productValue.add(additionalChargeApplied).doubleValue());

                    }
                }
            }
        }

        // Stock control is read from the product's own properties; the branch below is taken when
        // there is no products relationship object.
        boolean flgControleEstoque = JsonUtils.getBoolean(attributes, "flg_stock_control");
        if (!relationships.has("products") || relationships.get("products").isJsonNull() || !relationships.get("products").isJsonObject()) {
            if (flgControleEstoque) {
                // With stock control on, the product itself becomes a single minimum-composition
                // group holding its own min_additionals and one entry per additional, each
                // carrying its id, amount, max and the group's stock-control flag.
                ProductAdditionalGroup minimumCompositionItem = new ProductAdditionalGroup();
                minimumCompositionItem.setProductId(FormatUtils.parseIntegerOrNull(product.getId()));
                minimumCompositionItem.setFlgStockControl(flgControleEstoque);
                minimumCompositionItem.setMinAdditionals(JsonUtils.getDoubleOrNull(attributes, "min_additionals"));
                List<AdditionalItem> additionalItems = minimumCompositionItem.getAdditionals();
                JsonObject additionalsArray = JsonUtils.getJsonObject(relationships, "additionals");
                if (!FormatUtils.isNull(additionalsArray)) {
                    additionalsArray.getAsJsonArray("data").forEach((e) -> {
                        JsonObject additionalJsonObject = e.getAsJsonObject();
                        JsonObject additionalAttributes = additionalJsonObject.getAsJsonObject("properties");
                        AdditionalItem additionalItem = new AdditionalItem();
                        minimumCompositionItem.setProductId(FormatUtils.parseIntegerOrNull(product.getId()));
                        additionalItem.setId(JsonUtils.getIntOrNull(additionalJsonObject, "id"));
                        additionalItem.setAmount(JsonUtils.getDoubleOrNull(additionalAttributes, "amount"));
                        additionalItem.setMax(JsonUtils.getDoubleOrNull(additionalAttributes, "max"));
                        additionalItem.setFlgStockControl(minimumCompositionItem.getFlgStockControl());
                        additionalItems.add(additionalItem);
                    });
                }
                product.getMinimumComposition().add(minimumCompositionItem);
            }
            // Without a products relationship the value and start value keep what was computed
            // above.
            return product;
        }

        JsonObject products = relationships.getAsJsonObject("products");
        JsonArray productsArray = products.getAsJsonArray("data");
        // The combo's value becomes the sum of amount times unit value over its non-deleted
        // children; e.g. 2 x 3.50 and 1 x 4.00 give 11.00.
        BigDecimal source = BigDecimal.ZERO;
        for (JsonElement p : productsArray) {

            JsonObject productsObj = p.getAsJsonObject();
            JsonObject productsObjAttributes = productsObj.getAsJsonObject("properties");
            JsonObject productsObjRelationships = JsonUtils.getJsonObject(productsObj, "relationships");

            // Deleted children are left out of both the sum and the composition.
            if (JsonUtils.getString(productsObjAttributes, "deleted_at") != null) {
                continue;
            }

            BigDecimal productsObjAmount = BigDecimal.ZERO;
            BigDecimal productsObjUnitaryValue = BigDecimal.ZERO;

            if (productsObjAttributes.has("amount") && !productsObjAttributes.get("amount").isJsonNull()) {
                productsObjAmount = BigDecimal.valueOf(productsObjAttributes.get("amount").getAsDouble());
            }

            if (productsObjAttributes.has("unitary_value") && !productsObjAttributes.get("unitary_value").isJsonNull()) {
                productsObjUnitaryValue = BigDecimal.valueOf(productsObjAttributes.get("unitary_value").getAsDouble());
            }

            source = source.add(productsObjAmount.multiply(productsObjUnitaryValue));

            // Children still count toward the sum when stock control is off; only the composition
            // groups below are skipped.
            if (!flgControleEstoque) {
                continue;
            }

            JsonObject includedItem = null;
            if (!FormatUtils.isNull(intercludes)) {
                for (JsonElement item : intercludes) {
                    JsonObject obj = item.getAsJsonObject();
                    if (obj.get("id").equals(p.getAsJsonObject().get("id"))
                            && obj.get("type").equals(p.getAsJsonObject().get("type"))) {
                        includedItem = obj.getAsJsonObject("properties");
                        break;
                    }
                }
            }

            // Each child gets a group with its id; its min_additionals and stock-control flag come
            // from the matching "included" entry and stay unset when none matches. The group is
            // added before the checks below, so children without additionals still appear with an
            // empty list.
            ProductAdditionalGroup minimumCompositionItem = new ProductAdditionalGroup();
            minimumCompositionItem.setProductId(JsonUtils.getIntOrNull(productsObj, "id"));
            if (!FormatUtils.isNull(includedItem)) {
                minimumCompositionItem.setMinAdditionals(JsonUtils.getDoubleOrNull(includedItem, "min_additionals"));
                minimumCompositionItem.setFlgStockControl(JsonUtils.getBoolean(includedItem, "flg_stock_control"));
            }
            List<AdditionalItem> additionalItems = minimumCompositionItem.getAdditionals();
            product.getMinimumComposition().add(minimumCompositionItem);

            if (FormatUtils.isNull(productsObjRelationships)) {
                continue;
            }

            JsonObject additionals = JsonUtils.getJsonObject(productsObjRelationships, "additionals");
            if (FormatUtils.isNull(additionals)) {
                continue;
            }

            JsonArray additionalsArray = additionals.getAsJsonArray("data");
            for (JsonElement a : additionalsArray) {

                JsonObject additionalJsonObject = a.getAsJsonObject();
                JsonObject additionalAttributes = additionalJsonObject.getAsJsonObject("properties");

                JsonObject includedAdditionalItem = null;
                if (!FormatUtils.isNull(intercludes)) {
                    for (JsonElement item : intercludes) {
                        JsonObject obj = item.getAsJsonObject();
                        if (obj.get("id").equals(a.getAsJsonObject().get("id"))
                                && obj.get("type").equals(a.getAsJsonObject().get("type"))) {
                            includedAdditionalItem = obj.getAsJsonObject("properties");
                            break;
                        }
                    }
                }

                AdditionalItem additionalItem = new AdditionalItem();
                additionalItem.setId(JsonUtils.getIntOrNull(additionalJsonObject, "id"));
                additionalItem.setAmount(JsonUtils.getDoubleOrNull(additionalAttributes, "amount"));
                additionalItem.setMax(JsonUtils.getDoubleOrNull(additionalAttributes, "max"));
                // An additional takes the child group's stock-control flag only when it has its
                // own matching "included" entry.
                if (!FormatUtils.isNull(includedAdditionalItem)) {
                    additionalItem.setFlgStockControl(minimumCompositionItem.getFlgStockControl());
                }
                additionalItems.add(additionalItem);
            }
        }

        // The unit value is replaced by the children's sum, while the start value computed earlier
        // from the original unit price is kept; a non-zero sum marks the item as start-from.
        product.setValue(source.doubleValue());
        if (!FormatUtils.isZeroDecimal(source)) {
            product.setStartFrom(Boolean.TRUE);
        }

        return product;
    }

    /**
     * Gson entry point; the result is the same CatalogItem that parseProduct returns.
     */
    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        return parseProduct(je, type, jdc);
    }

}
