/*
 * Groups a product's additional items with the product id, a stock-control flag and a minimum
 * count of additionals, each exported under its JSON name.
 */
package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import core.annotations.ExportedField;
import core.model.JsonModel;
import app.system.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductAdditionalGroup implements JsonModel<ProductAdditionalGroup> {
    
    @ExportedField
    @SerializedName(value = "product_id")
    private Integer productId;

    @ExportedField
    @SerializedName(value = "flg_stock_control")
    private boolean flgStockControl;

    /**
     * Boxed, so it can be null when absent; nothing here checks it against the size of
     * additionals.
     */
    @ExportedField
    @SerializedName(value = "min_additionals")
    private Double minAdditionals;

    @ExportedField
    @SerializedName(value = "additionals")
    private List<AdditionalItem> additionals;

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public boolean getFlgStockControl() {
        return flgStockControl;
    }

    public void setFlgStockControl(boolean flgStockControl) {
        this.flgStockControl = flgStockControl;
    }

    public Double getMinAdditionals() {
        return minAdditionals;
    }

    public void setMinAdditionals(Double minAdditionals) {
        this.minAdditionals = minAdditionals;
    }

    /**
     * When FormatUtils.isNull reports the list as missing, a new ArrayList is stored and returned,
     * so items added to the result stay on the group.
     */
    public List<AdditionalItem> getAdditionals() {
        if (FormatUtils.isNull(additionals)) {
            setAdditionals(new ArrayList<>());
        }
        return additionals;
    }

    public void setAdditionals(List<AdditionalItem> additionals) {
        this.additionals = additionals;
    }
}
