/*
 * One extra attached to a sale item, with a name, a sku and a count. The count may arrive under
 * either the "qtd" or the "quantity" JSON key.
 */
package core.mytapp.sale2;

import com.google.gson.annotations.SerializedName;
import core.model.JsonModel;
import app.system.FormatUtils;

public class SaleExtra implements JsonModel<SaleExtra> {

    @SerializedName("name")
    private String name;

    @SerializedName("sku")
    private String sku;

    @SerializedName("qtd")
    private Integer qtd;

    @SerializedName("quantity")
    private Integer quantity;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public Integer getQtd() {
        return qtd;
    }

    public void setQtd(Integer qtd) {
        this.qtd = qtd;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    /**
     * Prefers qtd, falls back to quantity, and defaults to 1 when both are null. For example, qtd
     * null with quantity 3 gives 3, and qtd 2 with quantity 3 gives 2.
     */
    public Integer getCount() {
        if (FormatUtils.isNull(this.getQtd()) && FormatUtils.isNull(this.getQuantity())) {
            return 1;
        }

        return FormatUtils.isNull(this.getQtd()) ? this.getQuantity() : this.getQtd();
    }

}
