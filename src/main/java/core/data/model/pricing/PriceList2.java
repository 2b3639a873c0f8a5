package core.data.model.pricing;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.invoice.model.Attribute;
import core.invoice.model.SaleItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Preço de um produto ou combo numa lista de preço (price-list/{id}/product).
 */
public class PriceList2 extends SaleItem<PriceList2> {

    @SerializedName("product_id")
    private String productId;

    @SerializedName("type")
    private String type;

    @SerializedName("discount")
    private Double discount;

    @SerializedName("start_from")
    private boolean startFrom;

    @SerializedName("start_value")
    private Double startValue;

    @SerializedName("price_list_key")
    private String priceListKey;

    @SerializedName("has_components_total")
    private boolean hasComponentsTotal;

    @SerializedName("attributes")
    private List<Attribute> attributes;

    @SerializedName("compositions")
    private List<PriceList2> compositions;

    @SerializedName("is_applied")
    private boolean applied;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    // Id do produto ou combo a que o preço pertence
    public String getUniqueId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCombo() {
        return "combo".equalsIgnoreCase(type);
    }

    public String getPriceValue() {
        return getUnitaryValueText();
    }

    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public boolean isStartFrom() {
        return startFrom;
    }

    public void setStartFrom(boolean startFrom) {
        this.startFrom = startFrom;
    }

    public Double getStartValue() {
        return startValue;
    }

    public void setStartValue(Double startValue) {
        this.startValue = startValue;
    }

    public String getPriceListKey() {
        return priceListKey;
    }

    public void setPriceListKey(String priceListKey) {
        this.priceListKey = priceListKey;
    }

    public void setHasComponentsTotal(boolean hasComponentsTotal) {
        this.hasComponentsTotal = hasComponentsTotal;
    }

    public List<Attribute> getAttributes() {
        if (attributes == null) {
            attributes = new ArrayList<>();
        }
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public List<PriceList2> getCompositions() {
        if (compositions == null) {
            compositions = new ArrayList<>();
        }
        return compositions;
    }

    public List<PriceList2> getProducts() {
        return getCompositions();
    }

    public List<PriceList2> getProductsList() {
        return getCompositions();
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    // Posição da lista deste preço entre as listas ativas (ordenadas por "order"); -1 se não estiver ativa
    private int rankIn(List<PriceList> lists) {
        String listId = FormatUtils.isEmptyText(getPriceListId()) ? getPriceListKey() : getPriceListId();
        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).getKey() != null && lists.get(i).getKey().equals(listId)) {
                return i;
            }
        }
        return -1;
    }

    // Fica com este preço quando a sua lista está ativa e vem antes da lista do preço atual
    public PriceList2 pickApplicable(PriceList2 current, List<PriceList> lists) {
        if (!FormatUtils.isEmptyText(getDeletedAt())) {
            return current;
        }
        int rank = rankIn(lists);
        if (rank < 0) {
            return current;
        }
        if (current == null) {
            return this;
        }
        int currentRank = current.rankIn(lists);
        return currentRank < 0 || rank < currentRank ? this : current;
    }

    public PriceList2 pickBest(PriceList2 current, List<PriceList> lists) {
        return pickApplicable(current, lists);
    }

    public PriceList2 select(PriceList2 current, List<PriceList> lists) {
        return pickApplicable(current, lists);
    }

    // Total do item com a composição calculada pela lista
    public void setTotalValue(Double totalValue) {
        setTotalValueText(totalValue == null ? null : BigDecimal.valueOf(totalValue).toPlainString());
    }
}
