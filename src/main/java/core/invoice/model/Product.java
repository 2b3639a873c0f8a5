/*
 * Models a product line of an order or sale on top of SaleItem, adding composition, weights,
 * observations, additionals, attributes, components and kitchen display status. Every list getter
 * replaces a null field with a stored empty list, so isValid, isEquivalentTo and other callers
 * never meet a null collection. normalizeAttributes folds grid attributes into productHasGridId.
 * isEquivalentTo compares two items by product, price and chosen extras, pairing each entry with a
 * distinct counterpart. toJsonObject turns the serialized fields into placeholder paths, and alias
 * methods expose the tax, history, components and stock under other names.
 */
package core.invoice.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

import exceptions.ApiException;
import core.annotations.ExportedField;
import core.annotations.FieldOption;
import core.annotations.ReadOnlyField;
import core.annotations.TransientField;
import core.json.serializer.ProductSerializer;
import core.d.c.h.product.ProductTax;
import core.order2.OrderStatusHistory;
import core.data.model.pricing.PriceList2;
import core.model.stock.ProductStock;
import core.enums.ItemKind;
import app.system.FormatUtils;

public class Product extends SaleItem<Product> {

    @SerializedName(value = "flg_service")
    private Boolean flgService;

    @SerializedName(value = "type_barcode_balance")
    private Integer typeBarcodeBalance;

    @ExportedField
    @SerializedName(value = "composition_type")
    private Integer compositionType;

    @SerializedName(value = "net_weight")
    private Double netWeight;

    @SerializedName(value = "gross_weight")
    private Double grossWeight;

    /**
     * isValid rejects any entry longer than 1024 characters.
     */
    @ReadOnlyField
    @ExportedField
    @TransientField
    @SerializedName(value = "observation")
    private List<String> observations;

    @ReadOnlyField
    @ExportedField
    @SerializedName(value = "additionals")
    private List<Additional> additionals;

    /**
     * Kept apart from removedComponents. isValid, isEquivalentTo and getChosenComponents look only
     * at removedComponents.
     */
    @SerializedName(value = "components")
    private List<OptionalAttribute> components;

    @ReadOnlyField
    @ExportedField
    @TransientField
    @SerializedName(value = "removedComponents")
    private List<OptionalAttribute> removedComponents;

    @ReadOnlyField
    @ExportedField
    @SerializedName(value = "attributes")
    private List<Attribute> attributes;

    @ExportedField
    @SerializedName(value = "optionals")
    private List<CatalogItem> optionals;

    /**
     * normalizeAttributes sets this from the first option of a grid attribute.
     */
    @ExportedField
    @SerializedName(value = "product_has_grid_id")
    private String productHasGridId;

    @ExportedField
    @SerializedName(value = "printPoints")
    private List<String> printPoints;

    @ExportedField
    @TransientField
    @FieldOption
    @SerializedName(value = "consumption_coupon")
    private List<ConsumptionCoupon> consumptionCoupons;

    @SerializedName(value = "product_invoice")
    private ProductTax productInvoice;

    @TransientField
    @SerializedName(value = "price_lists")
    private List<PriceList2> priceLists;

    @ExportedField
    @TransientField
    @SerializedName(value = "kds_status")
    private String kdsStatus;

    @ExportedField
    @TransientField
    @SerializedName(value = "kds_history")
    private List<OrderStatusHistory> kdsHistory;

    @ExportedField
    @TransientField
    @SerializedName(value = "flg_restore")
    private Boolean flgRestore;

    @ExportedField
    @TransientField
    @SerializedName(value = "justification_cancel")
    private String justificationCancel;

    @TransientField
    @SerializedName(value = "stock_balance")
    private ProductStock stockBalance;

    @ExportedField
    @SerializedName(value = "print_label")
    private Boolean printLabel;

    @SerializedName(value = "validity_amount")
    private Integer validityAmount;

    @SerializedName(value = "validity_unit")
    private String validityUnit;

    @SerializedName(value = "tax_rate")
    private String taxRate;

    @TransientField
    @SerializedName(value = "is_new_item")
    private boolean newItem;

    public Boolean getFlgService() {
        return flgService;
    }

    public void setFlgService(Boolean flgService) {
        this.flgService = flgService;
    }

    public Integer getTypeBarcodeBalance() {
        return typeBarcodeBalance;
    }

    public void setTypeBarcodeBalance(Integer typeBarcodeBalance) {
        this.typeBarcodeBalance = typeBarcodeBalance;
    }

    public Integer getCompositionType() {
        return compositionType;
    }

    public void setCompositionType(Integer compositionType) {
        this.compositionType = compositionType;
    }

    public Double getNetWeight() {
        return netWeight;
    }

    public void setNetWeight(Double netWeight) {
        this.netWeight = netWeight;
    }

    public Double getGrossWeight() {
        return grossWeight;
    }

    public void setGrossWeight(Double grossWeight) {
        this.grossWeight = grossWeight;
    }

    public List<String> getObservations() {
        // Follows the same lazy pattern as the other list getters: the empty list is stored, so
        // additions through the returned list persist.
        if (observations == null) {
            setObservations(new ArrayList<>());
        }
        return observations;
    }

    public void setObservations(List<String> observations) {
        this.observations = observations;
    }

    public List<Additional> getAdditionals() {
        if (additionals == null) {
            setAdditionals(new ArrayList<>());
        }
        return additionals;
    }

    public void setAdditionals(List<Additional> additionals) {
        this.additionals = additionals;
    }

    public List<OptionalAttribute> getComponents() {
        if (components == null) {
            setComponents(new ArrayList<>());
        }
        return components;
    }

    public void setComponents(List<OptionalAttribute> components) {
        this.components = components;
    }

    public List<OptionalAttribute> getRemovedComponents() {
        if (removedComponents == null) {
            setRemovedComponents(new ArrayList<>());
        }
        return removedComponents;
    }

    public void setRemovedComponents(List<OptionalAttribute> removedComponents) {
        this.removedComponents = removedComponents;
    }

    public List<Attribute> getAttributes() {
        if (attributes == null) {
            setAttributes(new ArrayList<>());
        }
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public List<CatalogItem> getOptionals() {
        if (optionals == null) {
            setOptionals(new ArrayList<>());
        }
        return optionals;
    }

    public void setOptionals(List<CatalogItem> optionals) {
        this.optionals = optionals;
    }

    public String getProductHasGridId() {
        return productHasGridId;
    }

    public void setProductHasGridId(String productHasGridId) {
        this.productHasGridId = productHasGridId;
    }

    public List<String> getPrintPoints() {
        if (printPoints == null) {
            setPrintPoints(new ArrayList<>());
        }
        return printPoints;
    }

    public void setPrintPoints(List<String> printPoints) {
        this.printPoints = printPoints;
    }

    public List<ConsumptionCoupon> getConsumptionCoupons() {
        if (consumptionCoupons == null) {
            setConsumptionCoupons(new ArrayList<>());
        }
        return consumptionCoupons;
    }

    public void setConsumptionCoupons(List<ConsumptionCoupon> consumptionCoupons) {
        this.consumptionCoupons = consumptionCoupons;
    }

    public ProductTax getProductInvoice() {
        return productInvoice;
    }

    public void setProductInvoice(ProductTax productInvoice) {
        this.productInvoice = productInvoice;
    }

    public boolean hasProductInvoice() {
        return !FormatUtils.isNull(getProductInvoice());
    }

    public List<PriceList2> getPriceLists() {
        if (priceLists == null) {
            setPriceLists(new ArrayList<>());
        }
        return priceLists;
    }

    public void setPriceLists(List<PriceList2> priceLists) {
        this.priceLists = priceLists;
    }

    public String getKdsStatus() {
        return kdsStatus;
    }

    public void setKdsStatus(String kdsStatus) {
        this.kdsStatus = kdsStatus;
    }

    public boolean isFinalStatus() {
        // A null or unlisted status gives false, and matching is exact and case-sensitive.
        return Arrays.asList("CONCLUDED", "CANCELED", "DELIVERED", "TRANSFERRED").contains(getKdsStatus());
    }

    public List<OrderStatusHistory> getKdsHistory() {
        if (kdsHistory == null) {
            setKdsHistory(new ArrayList<>());
        }
        return kdsHistory;
    }

    public void setKdsHistory(List<OrderStatusHistory> kdsHistory) {
        this.kdsHistory = kdsHistory;
    }

    public Boolean getFlgRestore() {
        return flgRestore;
    }

    public void setFlgRestore(Boolean flgRestore) {
        this.flgRestore = flgRestore;
    }

    public boolean isAutomaticProduction() {
        // All three must hold: a composition type is present, it equals the AUTOMATIC_PRODUCTION
        // code, and the offline sale product id has text. The null check comes first, so the
        // comparison never unboxes a null Integer.
        return !FormatUtils.isNull(getCompositionType()) && ItemKind.AUTOMATIC_PRODUCTION.getCode() == getCompositionType() && !FormatUtils.isEmptyText(getOfflineSaleProductId());
    }

    public String getJustificationCancel() {
        return justificationCancel;
    }

    public void setJustificationCancel(String justificationCancel) {
        this.justificationCancel = justificationCancel;
    }

    public ProductStock getStockBalance() {
        return stockBalance;
    }

    public void setStockBalance(ProductStock stockBalance) {
        this.stockBalance = stockBalance;
    }

    public boolean isPrintLabel() {
        // A null flag counts as true; only an explicit false turns label printing off.
        return FormatUtils.isNull(printLabel) || printLabel;
    }

    public void setPrintLabel(Boolean printLabel) {
        this.printLabel = printLabel;
    }

    public Integer getValidityAmount() {
        return validityAmount;
    }

    public void setValidityAmount(Integer validityAmount) {
        this.validityAmount = validityAmount;
    }

    public String getValidityUnit() {
        return validityUnit;
    }

    public void setValidityUnit(String validityUnit) {
        this.validityUnit = validityUnit;
    }

    // Moves the grid attribute's first option into product_has_grid_id and keeps only the other attributes
    public void normalizeAttributes() {
        if (getAttributes().isEmpty()) {
            return;
        }

        // findAny picks an attribute whose grid id has text. With several grid attributes, the
        // stream API does not promise which one it returns.
        Attribute firstWithoutOption = getAttributes().stream()
            .filter(attribute -> !FormatUtils.isEmptyText(attribute.getGridId()))
            .findAny()
            .orElse(null);

        // A grid attribute with no options leaves productHasGridId unchanged, yet the filter below
        // still drops it.
        if (!FormatUtils.isNull(firstWithoutOption) && !firstWithoutOption.getOptions().isEmpty()) {
            this.setProductHasGridId(firstWithoutOption.getOptions().get(0).getId());
        }

        // Example: attributes [Size with a grid id and options M and L, Sauce without one] end as
        // productHasGridId = M's id and attributes [Sauce]. Every attribute with a grid id is
        // removed, not only the one picked above.
        this.setAttributes(getAttributes()
            .stream()
            .filter(attribute -> FormatUtils.isEmptyText(attribute.getGridId()))
            .collect(Collectors.toList()));
    }

    // Compares against a copy, removing each matched entry so every counterpart is used only once
    public boolean isEquivalentTo(Product product) {
        // The argument is round-tripped through toJson4 and fromJson2. The removals below then
        // consume entries of the copy and leave the argument's lists untouched.
        Product productCopy = (Product) new Product().fromJson2(product.toJson4());

        // This product's id and unitary value text must be non-null, since equals is called on
        // them.
        if (!this.getProductId().equals(productCopy.getProductId())) {
            return false;
        }

        if (!this.getUnitaryValueText().equals(productCopy.getUnitaryValueText())) {
            return false;
        }

        // The size checks reject unequal counts early, and the loops below then pair entries one
        // to one.
        if (this.getRemovedComponents().size() != productCopy.getRemovedComponents().size()) {
            return false;
        }

        if (this.getAttributes().size() != productCopy.getAttributes().size()) {
            return false;
        }

        if (this.getAdditionals().size() != productCopy.getAdditionals().size()) {
            return false;
        }

        // Removed components match on product id alone.
        for (OptionalAttribute optionalAttribute : this.getRemovedComponents()) {
            boolean equivalentFound = false;

            Iterator<OptionalAttribute> optionalAttributeIterator = productCopy.getRemovedComponents().iterator();

            while (optionalAttributeIterator.hasNext()) {
                OptionalAttribute copyOptionalAttribute = optionalAttributeIterator.next();

                if (optionalAttribute.getProductId().equals(copyOptionalAttribute.getProductId())) {
                    equivalentFound = true;
                    optionalAttributeIterator.remove();
                    break;
                }
            }

            if (!equivalentFound) {
                return false;
            }
        }

        // Anything left in the copy is an entry this product lacks.
        if (!productCopy.getRemovedComponents().isEmpty()) {
            return false;
        }

        for (Attribute attribute : this.getAttributes()) {
            boolean equivalentFound = false;

            Iterator<Attribute> attributeIterator = productCopy.getAttributes().iterator();

            while (attributeIterator.hasNext()) {
                Attribute copyAttribute = attributeIterator.next();

                // An attribute matches only a copy with the same id and the same option count
                // whose options all pair up below.
                if (!attribute.getId().equals(copyAttribute.getId())) {
                    continue;
                }

                if (attribute.getOptions().size() != copyAttribute.getOptions().size()) {
                    continue;
                }

                // Null means this attribute has no options. With equal counts the copy has none
                // either, so the pair matches straight away.
                Boolean attributeEquivalent = null;

                for (AttributeOption option : attribute.getOptions()) {
                    attributeEquivalent = false;

                    Iterator<AttributeOption> attributeOptionIterator = copyAttribute.getOptions().iterator();

                    while (attributeOptionIterator.hasNext()) {
                        AttributeOption copyOption = attributeOptionIterator.next();

                        // An option matches on id, unitary value and its removed components, each
                        // component paired by product id.
                        if (!option.getId().equals(copyOption.getId())) {
                            continue;
                        }

                        if (!option.getUnitaryValue().equals(copyOption.getUnitaryValue())) {
                            continue;
                        }

                        if (option.getRemovedComponents().size() != copyOption.getRemovedComponents().size()) {
                            continue;
                        }

                        Boolean componentEquivalent = null;

                        for (OptionalAttribute optionalAttribute : option.getRemovedComponents()) {
                            componentEquivalent = false;

                            Iterator<OptionalAttribute> copyOptionalAttributeIterator = copyOption.getRemovedComponents().iterator();

                            while (copyOptionalAttributeIterator.hasNext()) {
                                OptionalAttribute copyOptionalAttribute = copyOptionalAttributeIterator.next();

                                if (optionalAttribute.getProductId().equals(copyOptionalAttribute.getProductId())) {
                                    componentEquivalent = true;
                                    copyOptionalAttributeIterator.remove();
                                    break;
                                }
                            }

                            if (!componentEquivalent) {
                                break;
                            }
                        }

                        // The copy option is consumed only if every removed component found a
                        // partner and none is left over in it. An option without components keeps
                        // componentEquivalent null and passes.
                        if (componentEquivalent == null || componentEquivalent) {
                            if (copyOption.getRemovedComponents().isEmpty()) {
                                attributeEquivalent = true;
                                attributeOptionIterator.remove();
                                break;
                            }
                        }
                    }

                    // One unmatched option ends the scan of this copy attribute. That attribute
                    // then fails the check below, and the search moves on to the next copy
                    // attribute.
                    if (!attributeEquivalent) {
                        break;
                    }
                }

                if (attributeEquivalent == null || attributeEquivalent) {
                    if (copyAttribute.getOptions().isEmpty()) {
                        equivalentFound = true;
                        attributeIterator.remove();
                        break;
                    }
                }
            }

            if (!equivalentFound) {
                return false;
            }
        }

        if (!productCopy.getAttributes().isEmpty()) {
            return false;
        }

        // Additionals must agree on product id, unitary value text and quantity. Example: [A, A]
        // against [A, B]: the first A consumes the copy's A, the second finds only B, and the
        // method returns false.
        for (Additional additional : this.getAdditionals()) {
            boolean equivalentFound = false;

            Iterator<Additional> additionalIterator = productCopy.getAdditionals().iterator();

            while (additionalIterator.hasNext()) {
                Additional copyAdditional = additionalIterator.next();

                if (additional.getProductId().equals(copyAdditional.getProductId())) {
                    if (additional.getUnitaryValueText().equals(copyAdditional.getUnitaryValueText())) {
                        if (additional.getQuantity().equals(copyAdditional.getQuantity())) {
                            equivalentFound = true;
                            additionalIterator.remove();
                            break;
                        }
                    }
                }
            }

            if (!equivalentFound) {
                return false;
            }
        }

        // True only when every additional in the copy was consumed.
        return productCopy.getAdditionals().isEmpty();
    }

    @Override
    public JsonElement toJsonElement() {
        return (new ProductSerializer()).toJsonElement(this, null, null);
    }

    @Override
    public Product requireInstance() throws ApiException {
        return this.withGeneratedId();
    }

    public Product withGeneratedId() {
        // No new object is made: updatedAt is stamped with the current time and the same instance
        // is returned.
        setUpdatedAt(FormatUtils.nowDateTimeMillis());
        return this;
    }

    @Override
    public JSONObject toJsonObject() {
        // The values from formatAll(true) are discarded; only its keys survive, each mapped to
        // "$products." plus the key.
        JSONObject productObject = new JSONObject(formatAll(true));
        Iterator<String> keys = productObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            productObject.put(key, "$products." + key);
        }

        return productObject;
    }

    @Override
    public boolean isValid() {
        // SaleItem's checks run first. After them, any observation over 1024 characters, or any
        // invalid additional, removed component or attribute, fails the item.
        if (!super.isValid()) {
            return false;
        }
        for (String string : getObservations()) {
            if (!FormatUtils.isEmptyText(string) && string.length() > 1024) {
                return false;
            }
        }
        for (Additional additional : getAdditionals()) {
            if (!additional.isValid()) {
                return false;
            }
        }
        for (OptionalAttribute optionalAttribute : getRemovedComponents()) {
            if (!optionalAttribute.isValid()) {
                return false;
            }
        }
        for (Attribute attribute : getAttributes()) {
            if (!attribute.isValid()) {
                return false;
            }
        }
        return true;
    }

    public ProductTax getProductTax() {
        return getProductInvoice();
    }

    public void setProductTax(ProductTax productTax) {
        setProductInvoice(productTax);
    }

    public void setTax(ProductTax productTax) {
        setProductInvoice(productTax);
    }

    public List<OrderStatusHistory> getHistory() {
        return getKdsHistory();
    }

    public List<OptionalAttribute> getChosenComponents() {
        // Returns the same list object as getRemovedComponents, so changes made through either one
        // are shared.
        return getRemovedComponents();
    }

    // Custo atual do produto, do último movimento de estoque
    public Double getCost() {
        // With no stock movement the cost reads as null, and setCost does nothing.
        return getStockMovement() == null ? null : getStockMovement().getCost();
    }

    public void setCost(Double cost) {
        if (getStockMovement() != null) {
            getStockMovement().setCost(cost);
        }
    }

    public void setStockLimit(ProductStock stockLimit) {
        // Stores into stockBalance, the same field that getStockBalance reads.
        setStockBalance(stockLimit);
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTotalValueToTax(String totalValueToTax) {
        // The text is parsed with FormatUtils.parseDoubleOrZero before being stored as the tax
        // value.
        setTaxValue(FormatUtils.parseDoubleOrZero(totalValueToTax));
    }

    public void setNewItem(boolean newItem) {
        this.newItem = newItem;
    }
}
