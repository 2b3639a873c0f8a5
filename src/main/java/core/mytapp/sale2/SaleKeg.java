package core.mytapp.sale2;

import com.google.gson.annotations.SerializedName;

/**
 * Classe que define chope de uma venda mytapp
 */
public class SaleKeg {

    /**
     * Nested sale item returned by SaleItem.getProduct when a keg is present.
     */
    @SerializedName("product")
    private SaleItem product;

    public SaleItem getProduct() {
        return product;
    }

    public void setProduct(SaleItem product) {
        this.product = product;
    }

}
