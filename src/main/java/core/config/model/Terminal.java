/*
 * Holds a terminal's identity, licensing and version data together with its general store setup
 * read from JSON. Accessors walk from the store setup to its settings, its company and the
 * company's integrations, and findPaymentSettingByName picks one integration by key. getKey falls
 * back to a fixed key. getOriginal renews the identity of this same object before returning it.
 */
package core.config.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import core.beerpass.net.Company;
import core.beerpass.net.Integration;
import core.beerpass.net.PosSettings;
import core.beerpass.net.StoreSetup;

import java.util.List;
import java.util.UUID;

public class Terminal implements JsonModel<Terminal> {

    /**
     * Bound to the "_id" JSON key, and renewIdentity overwrites it with a random UUID string.
     */
    @SerializedName("_id")
    private String uuid;

    @SerializedName("key")
    private String licenseKey;

    @SerializedName("hash")
    private String hash;

    /**
     * Has no getter of its own and is read through getKey.
     */
    @SerializedName("uniqueId")
    private String uniqueId;

    @SerializedName("lastUpdate")
    private String lastUpdate;

    @SerializedName("lastUpdateTap")
    private String lastUpdateTap;

    @SerializedName("resolveVersion")
    private int resolveVersion;

    @SerializedName("versionCode")
    private int versionCode;

    @SerializedName("lastVersionCodeResetSync")
    private int lastVersionCodeResetSync;

    @SerializedName("generalSetting")
    private StoreSetup generalSetting;

    public Terminal() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    // Falls back to "SERVER" when no unique id is set
    @Override
    public String getKey() {
        return uniqueId != null && !uniqueId.isEmpty() ? uniqueId : "SERVER";
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getLastUpdateTap() {
        return lastUpdateTap;
    }

    public void setLastUpdateTap(String lastUpdateTap) {
        this.lastUpdateTap = lastUpdateTap;
    }

    public int getResolveVersion() {
        return resolveVersion;
    }

    public void setResolveVersion(int resolveVersion) {
        this.resolveVersion = resolveVersion;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getLastVersionCodeResetSync() {
        return lastVersionCodeResetSync;
    }

    public void setLastVersionCodeResetSync(int lastVersionCodeResetSync) {
        this.lastVersionCodeResetSync = lastVersionCodeResetSync;
    }

    public StoreSetup getGeneralSetting() {
        return generalSetting;
    }

    public void setGeneralSetting(StoreSetup generalSetting) {
        this.generalSetting = generalSetting;
    }

    /**
     * Requires generalSetting to be set, since a null there throws NullPointerException. The
     * chained calls in getGeneralDetails and getGeneralPaymentSettings throw the same way on any
     * null link.
     */
    public PosSettings getGeneralOptions() {
        return getGeneralSetting().getSetting();
    }

    public Company getGeneralDetails() {
        return getGeneralSetting().getCompany();
    }

    public List<Integration> getGeneralPaymentSettings() {
        return getGeneralDetails().getIntegrations();
    }

    /**
     * Compares the name with each integration's getKey2, ignoring case, and returns the first
     * match or null when none matches. An integration with a null key never matches, but a null
     * name throws NullPointerException.
     */
    public Integration findPaymentSettingByName(String name) {
        return getGeneralPaymentSettings()
                .stream()
                .filter(p -> name.equalsIgnoreCase(p.getKey2()))
                .findFirst()
                .orElse(null);
    }

    // Sets the reset-sync marker and assigns a fresh random id
    public Terminal renewIdentity() {
        // Changes this instance in place and returns it, so callers hold the same object with a
        // new uuid and marker rather than a copy.
        lastVersionCodeResetSync = 72;
        uuid = UUID.randomUUID().toString();
        return this;
    }

    /**
     * Each call yields a different uuid, since it delegates to renewIdentity.
     */
    @Override
    public Terminal getOriginal() {
        return renewIdentity();
    }

}
