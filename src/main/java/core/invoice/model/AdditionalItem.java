/*
 * Holds one additional entry as exported JSON fields: an integer id, an amount, a max and a
 * stock-control flag. Each field is read and written through plain accessors that do no checks,
 * and the boxed amount and max may be null.
 */
package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import core.annotations.ExportedField;
import core.model.JsonModel;

public class AdditionalItem implements JsonModel<AdditionalItem> {

    @ExportedField
    @SerializedName(value = "id")
    private Integer id;

    @ExportedField
    @SerializedName(value = "amount")
    private Double amount;

    @ExportedField
    @SerializedName(value = "max")
    private Double max;

    /**
     * A primitive, so when the JSON has no flg_stock_control the flag stays at its default of
     * false rather than null.
     */
    @ExportedField
    @SerializedName(value = "flg_stock_control")
    private boolean flgStockControl;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public boolean getFlgStockControl() {
        return flgStockControl;
    }

    public void setFlgStockControl(boolean flgStockControl) {
        this.flgStockControl = flgStockControl;
    }
}
