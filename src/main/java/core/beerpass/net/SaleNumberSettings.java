/*
 * Holds two flags on how sale numbers are assigned, read from JSON and false when their keys are
 * absent. The class only reads them.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class SaleNumberSettings implements JsonModel<SaleNumberSettings> {

    @SerializedName("flg_diff_sale_number")
    private boolean flgDiffSaleNumber;

    @SerializedName("flg_random_sale_number")
    private boolean flgRandomSaleNumber;

    public boolean isFlgDiffSaleNumber() {
        return flgDiffSaleNumber;
    }

    public boolean isFlgRandomSaleNumber() {
        return flgRandomSaleNumber;
    }
}
