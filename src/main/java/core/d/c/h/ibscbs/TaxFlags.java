/*
 * Holds three yes/no flags bound to the JSON keys nfe, nfce and nfse, read and written through
 * plain accessors.
 */
package core.d.c.h.ibscbs;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class TaxFlags implements JsonModel<TaxFlags> {
    /**
     * These are primitive booleans, so a key absent from the JSON leaves the field false, and
     * absent cannot be told apart from an explicit false.
     */
    @SerializedName("nfe")
    private boolean nfe;
    @SerializedName("nfce")
    private boolean nfce;
    @SerializedName("nfse")
    private boolean nfse;

    public boolean getNfe() {
        return nfe;
    }

    public void setNfe(boolean nfe) {
        this.nfe = nfe;
    }

    public boolean getNfce() {
        return nfce;
    }

    public void setNfce(boolean nfce) {
        this.nfce = nfce;
    }

    public boolean getNfse() {
        return nfse;
    }

    public void setNfse(boolean nfse) {
        this.nfse = nfse;
    }
}
