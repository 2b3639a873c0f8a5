package core.data.model.sales;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

/**
 * Item devolvido de uma venda (sale-devolution-items); "product_data" guarda o item vendido em JSON.
 */
@Getter
@Setter
public class ComboItem implements JsonModel<ComboItem> {

    @SerializedName("id")
    private String id;

    @SerializedName("sale_product_id")
    private String saleProductId;

    @SerializedName("amount")
    private String amount;

    @SerializedName("unitary_value")
    private String unitaryValue;

    @SerializedName("total_value")
    private String totalValue;

    @SerializedName("product_data")
    private String productData;

    @SerializedName("deleted_at")
    private String deletedAt;

    @Override
    public String getKey() {
        return id;
    }

    // Um combo vendido traz a lista "products" nos dados do item
    public boolean isCombo() {
        JsonObject data = FormatUtils.parseJsonObject(productData);
        return !FormatUtils.isNull(data) && data.has("products");
    }
}
