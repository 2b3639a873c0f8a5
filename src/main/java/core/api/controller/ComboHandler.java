/*
 * Loads one combo by id and prices it for the caller's customer category and module before
 * returning it as deep JSON. The combo's own price-list entries are reduced to a single best entry
 * through pickBest, using the price lists found for that category and module. That entry's values
 * are written onto the combo. Its nested per-product entries are then matched to combo products by
 * id, and their attributes and options by id, copying prices down. Unmatched entries at any level
 * are skipped without error.
 */
package core.api.controller;

import java.util.List;
import java.util.stream.Collectors;

import core.connection.Connection;
import core.invoice.model.Attribute;
import core.invoice.model.AttributeOption;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.data.model.pricing.PriceList;
import core.data.model.pricing.PriceList2;
import core.data.mongo.ComboRepository;
import core.data.mongo.PriceListDao;
import core.messaging.Response;
import app.system.FormatUtils;

import org.json.JSONObject;

public class ComboHandler
implements RestResource {
    private final ComboRepository comboDao;

    public ComboHandler() {
        this.comboDao = new ComboRepository();
    }

    @Override
    public Response index( Connection connection, JSONObject object ) {
        // A missing or JSON-null id is rejected before lookup. The id is read through toString, so
        // numeric and string ids both reach findById as text.
        if (!object.has("id") || object.isNull("id")) {
            return new Response(400,"invalid content");
        }
        Combo combo = this.comboDao.findById(object.get("id").toString());
        if (combo == null) {
            // An unknown id answers 400 rather than 404.
            return new Response(400,"combo not found");
        }
        // older clients only receive attributes without a code
        if (!connection.isCompatible(70)) {
            combo.getProducts().forEach(product -> product.setAttributes(product.getAttributes().stream().filter(attribute -> FormatUtils.isEmptyText(attribute.getCode())).collect(Collectors.toList())));
        }
        // When customer_category_id or module is absent, optInt gives 0 and optString gives an
        // empty string, so the lookup still runs with those defaults.
        List<PriceList> list = new PriceListDao().findByCategoryAndModule(object.optInt("customer_category_id"), object.optString("module"));
        PriceList2 priceList2 = null;
        // Each candidate is offered the best entry found so far, starting from null, and the last
        // call's result is kept. With no candidates priceList2 stays null, and the combo is
        // returned with its stored prices.
        for (PriceList2 priceList : combo.getPriceLists()) {
            priceList2 = priceList.pickBest(priceList2, list);
        }
        if (priceList2 != null) {
            combo.setValue(priceList2.getValue());
            combo.setPriceListId(priceList2.getPriceListId());
            combo.setPriceListName(priceList2.getPriceListName());
            combo.setPriceListProductId(priceList2.getPriceListProductId());
            combo.setWholesaleValue(priceList2.getWholesaleValue());
            combo.setWholesaleAmount(priceList2.getWholesaleAmount());
            combo.setDiscount(priceList2.getDiscount());
            priceList2.setSelected(true);
            // When the chosen entry reports eligible wholesale, the wholesale value and amount
            // copied just above are cleared again on the combo.
            if (priceList2.isEligibleWholesale()) {
                combo.setWholesaleValue((Double) null);
                combo.setWholesaleAmount(null);
            }
            // Each nested entry goes to the first combo product with the same id that has no
            // price-list product id yet. Because that product then receives one, a repeated id
            // moves on to the next unpriced product. Example: two products with id 5 and two
            // entries for id 5 give the first entry to the first product and the second entry to
            // the second, provided the assigned id is non-null.
            for (PriceList2 priceList : priceList2.getProductsList()) {
                Product product = null;
                for (Product product2 : combo.getProducts()) {
                    if (!product2.getId().equals(priceList.getId()) || product2.getPriceListProductId() != null) continue;
                    product = product2;
                    break;
                }
                if (product == null) continue;
                product.setValue(priceList.getValue());
                product.setWholesaleAmount(priceList.getWholesaleAmount());
                product.setWholesaleValue(priceList.getWholesaleValue());
                // The product takes the combo's chosen price-list id, not one from its nested
                // entry.
                product.setPriceListId(combo.getPriceListId());
                product.setPriceListProductId(priceList.getPriceListProductId());
                product.setPriceListName(priceList.getPriceListName());
                product.setDiscount(priceList.getDiscount());
                priceList.setSelected(true);
                if (priceList.isEligibleWholesale()) {
                    product.setWholesaleValue((Double) null);
                    product.setWholesaleAmount((Double) null);
                }
                // Attributes and options in the price entry that the product lacks are skipped.
                // For matches, only the option's unit value is copied.
                for (Attribute attribute : priceList.getAttributes()) {
                    Attribute attribute2 = null;
                    for (Attribute attribute3 : product.getAttributes()) {
                        if (!attribute3.getId().equals(attribute.getId())) continue;
                        attribute2 = attribute3;
                        break;
                    }
                    if (attribute2 == null) continue;
                    for (AttributeOption attributeOption : attribute.getOptions()) {
                        AttributeOption attributeOption2 = null;
                        for (AttributeOption attributeOption3 : attribute2.getOptions()) {
                            if (!attributeOption3.getId().equals(attributeOption.getId())) continue;
                            attributeOption2 = attributeOption3;
                            break;
                        }
                        if (attributeOption2 == null) continue;
                        attributeOption2.setUnitaryValue(attributeOption.getUnitaryValue());
                    }
                }
            }
        }
        return new Response( 200, new JSONObject( combo.toDeepJsonString() ) );
    }
}
