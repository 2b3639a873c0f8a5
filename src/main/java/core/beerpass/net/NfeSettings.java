/*
 * Carries one flag read from the "flg_nfe_sc" key, false when the key is absent.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class NfeSettings implements JsonModel<NfeSettings> {

    @SerializedName("flg_nfe_sc")
    private boolean flgNfeSc;

    public boolean isFlgNfeSc() {
        return flgNfeSc;
    }
}
