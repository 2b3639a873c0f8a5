/*
 * Fills a caller-supplied SaleItem from a JSON product element and returns that same instance, so
 * one deserializer holds one target and each parse writes into it. Flat fields come from the
 * properties object, with absent or null keys skipped. The optional relationships object then adds
 * the unit of measure and its id-and-type matched override from the element's included array. It
 * also adds kds ids, devolution items parsed by SaleItemDeserializer and a StockEntry parsed by
 * ProductCostDeserializer. List fields are only appended to here, never cleared, so parsing twice
 * into one instance accumulates entries.
 */
package core.deserializers;

import app.system.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.invoice.model.AttributeDefinition;
import core.invoice.model.SaleItem;
import core.invoice.model.UnitOfMeasure;

import java.lang.reflect.Type;

public class ProductDeserializer2<T extends SaleItem<T>> implements JsonDeserializer {
    /**
     * The single target object. It is stored as given, so the caller's reference sees every field
     * the parser sets.
     */
    private T product;

    public ProductDeserializer2(T product) { this.product = product; }

    public T parseProduct(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject data = json.getAsJsonObject();
        JsonObject properties = data.getAsJsonObject("properties");
        
        // Colocado o product id de dentro de properties na primeira opção e de dentro de data na segunda
        product.setId(JsonUtils.getString(properties, "product_id"));

        if (product.getId() == null || product.getId().isEmpty()) {
            product.setId(JsonUtils.getString(data, "id"));
        }        

        // The element id is always kept separately as the sale product id, so in the first case
        // above it is "7" whatever product_id held.
        product.setSaleProductId(JsonUtils.getString(data, "id"));
        product.setOfflineSaleProductId(JsonUtils.getString(properties, "offline_code"));

        // Typed getters convert the JSON values, so a key present with an unconvertible value,
        // such as a non-numeric order or max_additionals, throws instead of being skipped.
        if (properties.has("order") && !properties.get("order").isJsonNull()) {
            product.setOrder(properties.get("order").getAsInt());
        }
        if (properties.has("name") && !properties.get("name").isJsonNull()) {
            product.setName(properties.get("name").getAsString());
        }
        if (properties.has("code") && !properties.get("code").isJsonNull()) {
            product.setCode(properties.get("code").getAsString());
        }
        // amount and total_value are kept in their string form through getAsString, so a numeric
        // 2.5 is stored as the text "2.5".
        if (properties.has("amount") && !properties.get("amount").isJsonNull()) {
            product.setAmountText(properties.get("amount").getAsString());
        }
        if (properties.has("total_value") && !properties.get("total_value").isJsonNull()) {
            product.setTotalValueText(properties.get("total_value").getAsString());
        }
        if (properties.has("name_order") && !properties.get("name_order").isJsonNull()) {
            product.setNameOrder(properties.get("name_order").getAsString());
        }
        if (properties.has("unit_of_measure") && !properties.get("unit_of_measure").isJsonNull()) {
            product.setUnitOfMeasureLabel(properties.get("unit_of_measure").getAsString());
        }
        if (properties.has("max_remove_components") && !properties.get("max_remove_components").isJsonNull()) {
            product.setMaxRemoveComponents(properties.get("max_remove_components").getAsDouble());
        }
        // Flags read with getAsBoolean accept JSON booleans or text. A number such as 1 or the
        // text "yes" reads as false rather than throwing.
        if (properties.has("tap_flg_item") && !properties.get("tap_flg_item").isJsonNull()) {
            product.setTapItem(properties.get("tap_flg_item").getAsBoolean());
        }
        if (properties.has("tap_flg_beer") && !properties.get("tap_flg_beer").isJsonNull()) {
            product.setTapBeer(properties.get("tap_flg_beer").getAsBoolean());
        }
        if (properties.has("min_additionals") && !properties.get("min_additionals").isJsonNull()) {
            product.setMinAdditionals(properties.get("min_additionals").getAsDouble());
        }
        if (properties.has("max_additionals") && !properties.get("max_additionals").isJsonNull()) {
            product.setMaxAdditionals(properties.get("max_additionals").getAsDouble());
        }
        if (properties.has("available_for_sale") && !properties.get("available_for_sale").isJsonNull()) {
            product.setAvailableForSale(properties.get("available_for_sale").getAsBoolean());
        }

        // value and unitary_value both feed the unitary value text, and unitary_value is applied
        // later so it wins: value "10.00" with unitary_value "9.50" leaves "9.50".
        if (properties.has("value") && !properties.get("value").isJsonNull()) {
            product.setUnitaryValueText(properties.get("value").getAsString());
        }


        if (properties.has("unitary_value") && !properties.get("unitary_value").isJsonNull()) {
            product.setUnitaryValueText(properties.get("unitary_value").getAsString());
        }
        if (properties.has("wholesale_value") && !properties.get("wholesale_value").isJsonNull()) {
            product.setWholesaleValue(properties.get("wholesale_value").getAsDouble());
        }
        if (properties.has("wholesale_amount") && !properties.get("wholesale_amount").isJsonNull()) {
            product.setWholesaleAmount(properties.get("wholesale_amount").getAsDouble());
        }
        if (properties.has("description") && !properties.get("description").isJsonNull()) {
            product.setDescription(properties.get("description").getAsString());
        }
        if (properties.has("auto_description") && !properties.get("auto_description").isJsonNull()) {
            product.setAutoDescription(properties.get("auto_description").getAsBoolean());
        }
        if (properties.has("image") && !properties.get("image").isJsonNull()) {
            product.setImage(properties.get("image").getAsString());
        }
        if (properties.has("order") && !properties.get("order").isJsonNull()) {
            product.setOrder(properties.get("order").getAsInt());
        }

        if (properties.has("card_swipe") && !properties.get("card_swipe").isJsonNull()) {
            product.setCardSwipe(properties.get("card_swipe").getAsBoolean());
        }

        if (properties.has("flg_consumption_coupon") && !properties.get("flg_consumption_coupon").isJsonNull()) {
            product.setFlgConsumptionCoupon(properties.get("flg_consumption_coupon").getAsBoolean());
        }
        if (properties.has("additionals_photos") && !properties.get("additionals_photos").isJsonNull()) {
            product.setAdditionalsPhotos(properties.get("additionals_photos").getAsBoolean());
        }
        if (properties.has("flg_separate_print") && !properties.get("flg_separate_print").isJsonNull()) {
            product.setFlgSeparatePrint(properties.get("flg_separate_print").getAsBoolean());
        }
        if (properties.has("flg_charge_service_fee") && !properties.get("flg_charge_service_fee").isJsonNull()) {
            product.setChargeServiceFeeValue(properties.get("flg_charge_service_fee").getAsBoolean());
        }

        // These three setters run without a presence check, so the target's values are always
        // overwritten by whatever the JsonUtils helpers return, even when the key is absent.
        product.setTaxValue(JsonUtils.getDoubleOrNull(properties, "tax_value"));
        product.setDiscountValue(JsonUtils.getDoubleOrNull(properties, "discount_value"));
        product.setFlgStockControl(JsonUtils.getBoolean(properties, "flg_stock_control"));
        

        if (properties.has("charge_additionals_from") && !properties.get("charge_additionals_from").isJsonNull()) {
            // Read as a double, so numeric text such as "3" is accepted as 3.0.
            product.setChargeAdditionalsFrom(properties.get("charge_additionals_from").getAsDouble());
        }

        if (properties.has("relationship_order") && !properties.get("relationship_order").isJsonNull()) {
            // A relationship_order that is not an array is ignored. Each array entry must be an
            // object, and its optional order, type and name become one AttributeDefinition
            // appended in array order.
            if (properties.get("relationship_order").isJsonArray()) {
                JsonArray relationshipOrder = properties.getAsJsonArray("relationship_order");
                for (JsonElement relationshipOrderElement : relationshipOrder) {
                    JsonObject relationshipOrderObject = relationshipOrderElement.getAsJsonObject();

                    AttributeDefinition attributeDefinition = new AttributeDefinition();

                    if (relationshipOrderObject.has("order") && !relationshipOrderObject.get("order").isJsonNull()) {
                        attributeDefinition.setOrder(relationshipOrderObject.get("order").getAsInt());
                    }

                    if (relationshipOrderObject.has("type") && !relationshipOrderObject.get("type").isJsonNull()) {
                        attributeDefinition.setType(relationshipOrderObject.get("type").getAsString());
                    }

                    if (relationshipOrderObject.has("name") && !relationshipOrderObject.get("name").isJsonNull()) {
                        attributeDefinition.setName(relationshipOrderObject.get("name").getAsString());
                    }

                    product.getRelationshipOrder().add(attributeDefinition);
                }
            }
        }
        
        // Everything below needs relationships to be an object. A missing or non-object value
        // leaves the unit of measure, kds ids, devolutions and stock movement unset, and also
        // skips the included array.
        if (data.has("relationships") && data.get("relationships").isJsonObject()) {
            JsonObject relationships = data.getAsJsonObject("relationships");

            // Declared outside the branch so the included loop can match against the unit of
            // measure's id and type; it stays null when the product has no unit.
            JsonObject unitsOfMeasureData = null;

            if (relationships.has("units-of-measure") && relationships.get("units-of-measure").isJsonObject()) {
                JsonObject unitsOfMeasure = relationships.getAsJsonObject("units-of-measure");
                unitsOfMeasureData = unitsOfMeasure.getAsJsonObject("data");
                // units-of-measure.data must be an object carrying id and properties; if either is
                // missing, this code throws.
                JsonObject unitsOfMeasureProperties = unitsOfMeasureData.getAsJsonObject("properties");
                UnitOfMeasure uom = new UnitOfMeasure();
                uom.setId(unitsOfMeasureData.get("id").getAsString());
                
                if (unitsOfMeasureProperties.has("name") && !unitsOfMeasureProperties.get("name").isJsonNull()) {
                    uom.setName(unitsOfMeasureProperties.get("name").getAsString());
                }

                if (unitsOfMeasureProperties.has("symbol") && !unitsOfMeasureProperties.get("symbol").isJsonNull()) {
                    uom.setSymbol(unitsOfMeasureProperties.get("symbol").getAsString());
                }

                if (unitsOfMeasureProperties.has("type") && !unitsOfMeasureProperties.get("type").isJsonNull()) {
                    uom.setType(unitsOfMeasureProperties.get("type").getAsString());
                }
                if (unitsOfMeasureProperties.has("decimal_places") && !unitsOfMeasureProperties.get("decimal_places").isJsonNull()) {
                    uom.setDecimalPlaces(unitsOfMeasureProperties.get("decimal_places").getAsInt());
                }
                if (unitsOfMeasureProperties.has("calculate_area") && !unitsOfMeasureProperties.get("calculate_area").isJsonNull()) {
                    uom.setCalculateArea(unitsOfMeasureProperties.get("calculate_area").getAsBoolean());
                }
                
                // The unit is attached before the included pass so that pass can update it in
                // place through getUnitOfMeasure.
                product.setUnitOfMeasure(uom);
            }

            JsonObject kdsProduct = JsonUtils.getJsonObject(relationships, "kds");
            if (kdsProduct != null) {
                JsonArray kdsData = kdsProduct.getAsJsonArray("data");
                // Each kds data entry contributes only its id, read as a string and appended to
                // the existing list.
                kdsData.forEach(element -> {
                    JsonObject element1 = element.getAsJsonObject();
                    product.getKdsIds().add(element1.get("id").getAsString());
                });
            }

            JsonObject jsonObjectDevSaleItems = JsonUtils.getJsonObject(relationships, "sale-devolution-items");
            if (jsonObjectDevSaleItems != null) {
                JsonArray devutionSaleItemData = jsonObjectDevSaleItems.getAsJsonArray("data");
                // Each devolution entry is parsed by a fresh SaleItemDeserializer that receives
                // the same type and context.
                devutionSaleItemData.forEach(element -> product.getDevolutions().add(new SaleItemDeserializer().parseSaleItem(element, typeOfT, context)));
            }

            // Dados de custo atual
            JsonObject jsonObjectStockMovement = JsonUtils.getJsonObject(relationships, "stock-movement-cost");
            if (jsonObjectStockMovement != null) {
                JsonObject jsonObjectStockMovementCost = jsonObjectStockMovement.getAsJsonObject("data");
                // Only the data object of stock-movement-cost is parsed, yielding a StockEntry
                // that carries that object's id.
                product.setStockMovement(new ProductCostDeserializer().parseProductCost(jsonObjectStockMovementCost, typeOfT, context));
            }

            // included is read from this product element, not from an enclosing document, and only
            // when relationships exists.
            if (data.has("included") && !data.get("included").isJsonNull()) {
                JsonArray included = data.getAsJsonArray("included");
                for (JsonElement includedElement : included) {
                    JsonObject includedObject = includedElement.getAsJsonObject();
                    JsonObject includedObjectProperties = includedObject.getAsJsonObject("properties");
                    // Each included entry must have id, type and properties. Ids are compared as
                    // strings, so a numeric 5 and the text "5" match.
                    String withOutContextId = includedObject.get("id").getAsString();
                    String withOutContextType = includedObject.get("type").getAsString();

                    // An entry overrides type, decimal_places and calculate_area only when both
                    // its id and type equal those of the unit's data, which must then carry a type
                    // member. With unit data {id "5", type "units-of-measure"}, an included entry
                    // with the same id and type and decimal_places 3 sets 3. A matching id with a
                    // different type changes nothing.
                    if (unitsOfMeasureData != null
                            && (unitsOfMeasureData.get("id").getAsString().equals(withOutContextId) && unitsOfMeasureData.get("type").getAsString().equals(withOutContextType) )) {
                        if (includedObjectProperties.has("type") && !includedObjectProperties.get("type").isJsonNull()) {
                            product.getUnitOfMeasure().setType(includedObjectProperties.get("type").getAsString());
                        }
                        if (includedObjectProperties.has("decimal_places") && !includedObjectProperties.get("decimal_places").isJsonNull()) {
                            product.getUnitOfMeasure().setDecimalPlaces(includedObjectProperties.get("decimal_places").getAsInt());
                        }
                        if (includedObjectProperties.has("calculate_area") && !includedObjectProperties.get("calculate_area").isJsonNull()) {
                            product.getUnitOfMeasure().setCalculateArea(includedObjectProperties.get("calculate_area").getAsBoolean());
                        }
                    }
                }
            }
        }

        return product;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseProduct(json, typeOfT, context);
    }
}
