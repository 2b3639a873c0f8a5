/*
 * Builds a tree of priced sale items from a combo or product and computes its total. loadFromSale
 * turns a combo into a parent with one child per product, and loadFromProduct adds one component
 * per active attribute plus one for additionals, each starting at its cheapest active option.
 * applyPricing then overwrites values from a matching PriceList2 tree by id. getTotalValue adds
 * component totals, own value and child totals and multiplies the sum by the amount.
 */
package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import core.data.model.pricing.PriceList2;
import app.system.FormatUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SaleItem2 implements JsonModel<SaleItem2> {
    
    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "product_amount")
    private Double productAmount;

    @SerializedName(value = "value")
    private Double value;

    @SerializedName("components")
    private List<ItemComponent> components;

    @SerializedName("products")
    private List<SaleItem2> products;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A missing or zero amount counts as one, so an item loaded with amount 0 still contributes
     * its value once.
     */
    public BigDecimal getProductAmount() {
        BigDecimal result = FormatUtils.doubleToDecimalOrZero(productAmount);
        if (FormatUtils.isZeroDecimal(result)) {
            result = BigDecimal.ONE;
        }
        return result;
    }

    public void setProductAmount(Double productAmount) {
        this.productAmount = productAmount;
    }

    /**
     * An item with children reports zero here, so once a combo has products its total comes only
     * from them and its components.
     */
    public BigDecimal getValue() {
        if (!getProducts().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return FormatUtils.doubleToDecimalOrZero(value);
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public List<ItemComponent> getComponents() {
        if (FormatUtils.isNull(components)) {
            setComponents(new ArrayList<>());
        }
        return components;
    }

    public void setComponents(List<ItemComponent> components) {
        this.components = components;
    }

    public List<SaleItem2> getProducts() {
        if (FormatUtils.isNull(products)) {
            setProducts(new ArrayList<>());
        }
        return products;
    }

    public void setProducts(List<SaleItem2> products) {
        this.products = products;
    }

    /**
     * Sums each component's adjusted value; an empty list gives zero.
     */
    public BigDecimal getComponentsTotal() {
        BigDecimal result = BigDecimal.ZERO;
        for (ItemComponent component : getComponents()) {
            result = result.add(component.getAdjustedValue());
        }
        return result;
    }

    public boolean hasComponentsTotal() {
        return !FormatUtils.isZeroDecimal(getComponentsTotal());
    }

    /**
     * Example: value 10, components 2 and amount 3 give (2 + 10) × 3 = 36; a parent with no
     * components, children totalling 5 and 7 and amount 2 gives (5 + 7) × 2 = 24.
     */
    public BigDecimal getTotalValue() {
        BigDecimal result = getComponentsTotal().add(getValue());
        for (SaleItem2 product : getProducts()) {
            result = result.add(product.getTotalValue());
        }
        return result.multiply(getProductAmount());
    }

    /**
     * Appends to the existing child list, so calling it twice adds each product twice.
     */
    public SaleItem2 loadFromSale(Combo combo) {
        setId(combo.getId());
        setValue(FormatUtils.parseDoubleOrZero(combo.getPrice()));
        for (Product product : combo.getProducts()) {
            getProducts().add(new SaleItem2().loadFromProduct(product));
        }
        return this;
    }

    public SaleItem2 loadFromProduct(Product product) {
        setId(product.getId());
        setValue(FormatUtils.parseDoubleOrZero(product.getPrice()));
        setProductAmount(FormatUtils.parseDoubleOrZero(product.getAmount()));
        for (Attribute attribute : product.getAttributes()) {
            if (!FormatUtils.isEmptyText(attribute.getDeletedAt())) {
                continue;
            }
            ItemComponent component = new ItemComponent();
            component.setAttributeId(attribute.getId());
            component.setChargeFrom(attribute.getChargeFrom());
            component.setCharge(attribute.getCharge());
            component.setMin(attribute.getMin());
            // Example: charge-from 1 with min 0 reads as start 2 and range -2, so that attribute
            // adds no component; a range of zero still adds one.
            if (FormatUtils.isNegativeDecimal(component.getRange())) {
                continue;
            }
            // keep the cheapest active option of the attribute
            for (AttributeOption option : attribute.getOptions()) {
                if (!FormatUtils.isEmptyText(option.getDeletedAt())) {
                    continue;
                }
                // Values come from unitaryValue text; the first active option is taken, then only
                // cheaper ones replace it, and with no active option the component is added with
                // no option id.
                BigDecimal value = FormatUtils.parseDecimalOrZero(option.getUnitaryValue());
                if (component.isValueAbove(value)) {
                    component.setValue(value.doubleValue());
                    component.setOptionId(option.getId());
                }
            }
            getComponents().add(component);
        }
        // This component is never given a charge or attribute id, so it is never cumulative and
        // its adjusted value is the cheapest additional price.
        ItemComponent component = new ItemComponent();
        component.setChargeFrom(product.getAdditionalsChargeFrom());
        component.setMin(product.getMinAdditionals());
        // Added only when the additionals range is not negative, using the same cheapest-wins rule
        // as attribute options.
        if (!FormatUtils.isNegativeDecimal(component.getRange())) {
            for (Additional additional : product.getAdditionals()) {
                if (!FormatUtils.isEmptyText(additional.getDeletedAt())) {
                    continue;
                }
                BigDecimal value = FormatUtils.parseDecimalOrZero(additional.getPrice());
                if (component.isValueAbove(value)) {
                    component.setValue(value.doubleValue());
                    component.setOptionId(additional.getId());
                }
            }
            getComponents().add(component);
        }
        return this;
    }

    /**
     * Mutates this tree in place and returns it; the item value is first replaced by the price
     * list price.
     */
    public SaleItem2 applyPricing(PriceList2 priceList) {
        setValue(FormatUtils.parseDoubleOrZero(priceList.getPrice()));
        for (ItemComponent component : getComponents()) {
            // Only components with a charge, an option id and an attribute id are repriced; the
            // rest keep the values set when loading.
            if (FormatUtils.isEmptyText(component.getCharge()) || FormatUtils.isEmptyText(component.getOptionId()) || FormatUtils.isEmptyText(component.getAttributeId())) {
                continue;
            }
            List<AttributeOption> options;
            for (Attribute attribute : priceList.getAttributes()) {
                if (!FormatUtils.isEmptyText(attribute.getDeletedAt())) {
                    continue;
                }
                if (!component.getAttributeId().equals(attribute.getId())) {
                    continue;
                }
                options = attribute.getOptions();
                for (AttributeOption option : options) {
                    if (!FormatUtils.isEmptyText(option.getDeletedAt())) {
                        continue;
                    }
                    if (!component.getOptionId().equals(option.getId())) {
                        continue;
                    }
                    // If several active entries match the same ids, the last one scanned wins; a
                    // component with no match keeps its earlier value.
                    component.setValue(FormatUtils.parseDoubleOrZero(option.getUnitaryValue()));
                }
            }
        }
        // Each child is priced recursively against every price list product with the same id, so a
        // child whose id is not in the list keeps its loaded prices.
        for (SaleItem2 product : getProducts()) {
            if (FormatUtils.isEmptyText(product.getId())) {
                continue;
            }
            for (PriceList2 priceListItem : priceList.getProducts()) {
                if (!product.getId().equals(priceListItem.getId())) {
                    continue;
                }
                product.applyPricing(priceListItem);
            }
        }
        return this;
    }
}
