/*
 * Top-level setup object that maps each JSON section to its own model: basic info, POS settings,
 * company, tap settings, a whitelabel profile and an online invoice series flag. It exposes only
 * getters, so it is filled by deserialization.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class StoreSetup implements JsonModel<StoreSetup> {

    @SerializedName("basic_info")
    private BasicInfo basicInfo;

    @SerializedName("setting")
    private PosSettings setting;

    @SerializedName("company")
    private Company company;

    @SerializedName("tap_settings")
    private PosIntegration tapSettings;

    @SerializedName("whitelabel")
    private CompanyProfile whitelabel;

    /**
     * False when the key is absent.
     */
    @SerializedName("online_invoice_serie")
    private boolean onlineInvoiceSerie;

    public BasicInfo getBasicInfo() {
        return basicInfo;
    }

    public PosSettings getSetting() {
        return setting;
    }

    /**
     * Alias of getSetting; both return the same object.
     */
    public PosSettings getPosSettings() {
        return setting;
    }

    public Company getCompany() {
        return company;
    }

    public PosIntegration getTapSettings() {
        return tapSettings;
    }

    public CompanyProfile getWhitelabel() {
        return whitelabel;
    }
    public boolean isOnlineInvoiceSerie() {
        return onlineInvoiceSerie;
    }
}
