/*
 * Models a catalog product that Gson maps to and from JSON with snake_case keys, plus the one rule
 * that changes it. applyPriceRules folds the item's embedded PriceList2 entries into a single
 * winner, using the PriceList collection passed in, and copies that winner's price and start
 * settings onto the item. The list getters replace a missing list with a new empty one and store
 * it. Parsing goes through fromJson4, which lookup delegates to, and writing goes through
 * FormatUtils.toJsonDefault.
 */
package core.invoice.model;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import core.annotations.ExportedField;
import core.deserializers.ProductDeserializer;
import core.model.JsonModel;
import core.data.model.pricing.PriceList;
import core.data.model.pricing.PriceList2;
import app.system.FormatUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class CatalogItem implements JsonModel<CatalogItem> {

    @ExportedField
    @SerializedName("id")
    private String id;

    @ExportedField
    @SerializedName("code")
    private String code;

    @ExportedField
    @SerializedName("name")
    private String name;

    @ExportedField
    @SerializedName("name_order")
    private String nameOrder;

    @ExportedField
    @SerializedName("type")
    private String type;

    // Boxed, so it can be null until set. applyPriceRules overwrites it with parseDoubleOrZero of
    // the winning entry's price value.
    @ExportedField
    @SerializedName("value")
    private Double value;

    @ExportedField
    @SerializedName("tap_flg_item")
    private boolean tapFlgItem;

    @ExportedField
    @SerializedName("tap_flg_beer")
    private boolean tapFlgBeer;

    @ExportedField
    @SerializedName("category_id")
    private String categoryId;

    @ExportedField
    @SerializedName("available_for_sale")
    private boolean availableForSale;

    @ExportedField
    @SerializedName("start_from")
    private Boolean startFrom;

    @ExportedField
    @SerializedName("start_value")
    private Double startValue;

    @ExportedField
    @SerializedName("image")
    private String image;

    @ExportedField
    @SerializedName("minimum_composition")
    private List<ProductAdditionalGroup> minimumComposition;

    // The only field in this class without @ExportedField. Its entries feed applyPriceRules, which
    // also flags the chosen one as applied.
    @SuppressWarnings("SpellCheckingInspection")
    @SerializedName("price_lists")
    private List<PriceList2> priceLists;

    @ExportedField
    @SerializedName("price_list_id")
    private String priceListId;

    @ExportedField
    @SerializedName("validity_amount")
    private Integer validityAmount;

    @ExportedField
    @SerializedName("deleted_at")
    private String deletedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameOrder() {
        return nameOrder;
    }

    public void setNameOrder(String nameOrder) {
        this.nameOrder = nameOrder;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public boolean isTapFlgItem() {
        return tapFlgItem;
    }

    public void setTapFlgItem(boolean tapFlgItem) {
        this.tapFlgItem = tapFlgItem;
    }

    public boolean isTapFlgBeer() {
        return tapFlgBeer;
    }

    public void setTapFlgBeer(boolean tapFlgBeer) {
        this.tapFlgBeer = tapFlgBeer;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public boolean isAvailableForSale() {
        return availableForSale;
    }

    public void setAvailableForSale(boolean availableForSale) {
        this.availableForSale = availableForSale;
    }

    public Boolean getStartFrom() {
        return startFrom;
    }

    public void setStartFrom(Boolean startFrom) {
        this.startFrom = startFrom;
    }

    public Double getStartValue() {
        return startValue;
    }

    public void setStartValue(Double startValue) {
        this.startValue = startValue;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<ProductAdditionalGroup> getMinimumComposition() {
        // Stores the new empty list rather than only returning one, so items a caller adds to it
        // stay on this object.
        if (FormatUtils.isNull(minimumComposition)) {
            setMinimumComposition(new ArrayList<>());
        }
        return minimumComposition;
    }

    public void setMinimumComposition(List<ProductAdditionalGroup> minimumComposition) {
        this.minimumComposition = minimumComposition;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public List<PriceList2> getPriceLists() {
        // Same lazy creation as getMinimumComposition, here with a plain null check.
        // applyPriceRules relies on it to loop over an empty list when no price lists were parsed.
        if (priceLists == null) {
            setPriceLists(new ArrayList<>());
        }
        return priceLists;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public void setPriceLists(List<PriceList2> priceLists) {
        this.priceLists = priceLists;
    }

    public Integer getValidityAmount() {
        return validityAmount;
    }

    public void setValidityAmount(Integer validityAmount) {
        this.validityAmount = validityAmount;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public boolean isCombo() {
        // The literal is the receiver, so a null type returns false instead of throwing. "Combo"
        // and "COMBO" also count.
        return "combo".equalsIgnoreCase(this.getType());
    }

    // Picks the applicable price list and copies its value and start settings onto this item
    public CatalogItem applyPriceRules(List<PriceList> list) {
        // Starts with no candidate. Each pickApplicable call receives the current winner and the
        // external price lists and returns the one to keep, so the last return value decides. For
        // example, with entries A then B the result is B.pickApplicable(A.pickApplicable(null,
        // list), list).
        PriceList2 result = null;
        for (PriceList2 priceList : this.getPriceLists()) {
            result = priceList.pickApplicable(result, list);
        }
        // With no entries, or when the final call returns null, value, startFrom and startValue
        // keep their earlier values and nothing is marked applied.
        if (result != null) {
            this.setValue(FormatUtils.parseDoubleOrZero(result.getPriceValue()));
            this.setStartFrom(result.isStartFrom());
            this.setStartValue(result.getStartValue());
            // Flags the chosen entry itself, which stays inside priceLists, so it can be told
            // apart from the other entries afterwards.
            result.setApplied(true);
        }
        return this;
    }

    // Builds a fresh Gson on each call and registers ProductDeserializer for the runtime class, so
    // a subclass instance parses into that subclass. The result is a new object, and this one is
    // left untouched.
    public CatalogItem fromJson4(String json) {
        return new GsonBuilder()
                .registerTypeAdapter(this.getClass(), new ProductDeserializer())
                .create()
                .fromJson(json, this.getClass());
    }

    // Passes true as the onlyExported flag, while toJsonFormatted lets the caller choose it.
    public String toJson() {
        return FormatUtils.toJsonDefault(this, true);
    }

    public String toJsonFormatted(boolean onlyExported) {
        return FormatUtils.toJsonDefault(this, onlyExported);
    }

    // Delegates to fromJson4, so lookup parses the given JSON into a new item rather than
    // searching for an existing one.
    @Override
    public CatalogItem lookup(String json) {
        return this.fromJson4(json);
    }

}
