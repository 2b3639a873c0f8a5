/*
 * Builds the sync payload for one active combo product, trimming attributes for some connections
 * and applying whichever price list the combo's own price lists select for the request's customer
 * category and module. The chosen list's price fields are copied onto the combo, and its
 * per-option prices are matched onto the combo's options by attribute id, then by option id. When
 * no list is chosen, the combo is returned without these price fields.
 */
package core.api.controller;

import app.system.FormatUtils;
import core.connection.Connection;
import core.data.model.pricing.PriceList2;
import core.invoice.model.Attribute;
import core.invoice.model.AttributeOption;
import core.invoice.model.Product;
import core.data.mongo.PriceListDao;
import core.data.mongo.ProductDao;
import core.messaging.Response;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ComboSyncController implements RestResource {

    private ProductDao comboRepository = new ProductDao();

    @Override
    public Response index(Connection connection, JSONObject data) {

        // A missing or JSON-null id is rejected before any lookup.
        if (!data.has("id") || data.isNull("id")) {
            return new Response(400, "invalid content");
        }

        Product combo = comboRepository.findActiveById(data.get("id").toString());

        if (combo == null) {
            return new Response(400, "combo not found");
        }

        // When the connection fails isCompatible(70), only attributes with an empty code are kept
        // in the payload.
        if (!connection.isCompatible(70)) {
            combo.setAttributes(
                    combo.getAttributes().stream()
                    .filter(attribute -> FormatUtils.isEmptyText(attribute.getCode()))
                    .collect(Collectors.toList())
            );
        }

        // optInt and optString fall back to 0 and an empty string when the keys are absent, so the
        // query still runs without them.
        List<core.data.model.pricing.PriceList> priceLists = new PriceListDao()
                .findByCategoryAndModule(Integer.valueOf(data.optInt("customer_category_id")), data.optString("module"));

        // pick the price list to apply
        PriceList2 priceListToApply = null;

        // Each combo price list receives the current choice and the candidate lists and returns
        // the new choice, so the value left after the last iteration is the one applied.
        for (PriceList2 priceList : combo.getPriceLists()) {
            priceListToApply = priceList.select(priceListToApply, priceLists);
        }

        if (priceListToApply == null) {
            return new Response(200, new JSONObject(combo.toJson4()));
        }

        combo.setUnitaryValueText(priceListToApply.getUnitaryValueText());
        combo.setPriceListName(priceListToApply.getPriceListName());
        combo.setPriceListId(priceListToApply.getPriceListId());
        combo.setPriceListProductId(priceListToApply.getPriceListProductId());
        combo.setWholesaleAmount(priceListToApply.getWholesaleAmount());
        combo.setWholesaleValue(priceListToApply.getWholesaleValue());
        combo.setEligibleWholesale(priceListToApply.getEligibleWholesale());
        priceListToApply.setApplied(true);

        // For wholesale-eligible lists, the wholesale amount and value just copied are cleared
        // again on the combo.
        if (priceListToApply.isEligibleWholesale()) {
            combo.setWholesaleAmount((Double) null);
            combo.setWholesaleValue((Double) null);
        }

        // Only pairs that match on both levels are priced. For example, a price-list attribute
        // with options 10 and 11, set against a combo attribute of the same id holding only option
        // 10, updates option 10 and skips 11. A price-list attribute whose id is absent from the
        // combo is skipped whole.
        for (Attribute attributeFromPriceList : priceListToApply.getAttributes()) {

            // find attribute pair
            Attribute attributeFromCombo = null;

            for (Attribute comboAttribute : combo.getAttributes()) // find pair
            {
                if (comboAttribute.getId().equals(attributeFromPriceList.getId())) { // found
                    attributeFromCombo = comboAttribute;
                    break;
                }
            }

            // null here means this price list attribute is not related to this combo
            if (attributeFromCombo == null) {
                continue;
            }

            for (AttributeOption optionFromPriceList : attributeFromPriceList.getOptions()) {

                // find option pair
                AttributeOption optionFromCombo = null;

                for (AttributeOption comboOption : attributeFromCombo.getOptions()) { // find pair
                    if (comboOption.getId().equals(optionFromPriceList.getId())) { // found
                        optionFromCombo = comboOption;
                        break;
                    }
                }

                // null here means this price list option is not related to this combo
                if (optionFromCombo == null) {
                    continue;
                }

                // set options price value
                optionFromCombo.setUnitaryValue(optionFromPriceList.getUnitaryValue());
            }
        }

        return new Response(200, new JSONObject(combo.toJson4()));
    }
    
}
