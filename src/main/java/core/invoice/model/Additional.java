package core.invoice.model;

import com.google.gson.annotations.SerializedName;

/**
 * Adicional escolhido para um produto vendido.
 */
public class Additional extends SaleItem<Additional> {

    @SerializedName("max")
    private Double max;

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }
}
