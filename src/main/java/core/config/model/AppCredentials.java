/*
 * Holds app credentials read from JSON. isValid requires a non-empty app key, login and password.
 * The point-of-sale id is optional, but when present the repository must report it as existing and
 * not deleted.
 */
package core.config.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import core.data.mongo.PointOfSaleRepository;

public class AppCredentials implements JsonModel<AppCredentials> {

    @SerializedName("app_key")
    private String appKey;

    @SerializedName("pos_id")
    private String posId;

    @SerializedName("login")
    private String login;

    @SerializedName("app_id")
    private Integer appId;

    @SerializedName("password")
    private String password;

    public AppCredentials() {
    }

    public String getAppKey() {
        return appKey;
    }

    public String getPosId() {
        return posId;
    }

    public String getLogin() {
        return login;
    }

    public Integer getAppId() {
        return appId;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean isValid() {
        boolean result = true;

        if (getAppKey() == null || getAppKey().isEmpty())
            return false;

        // Only null skips the lookup, so an empty id still goes to the repository. The lookup runs
        // before the login and password checks, so it queries even when those are missing.
        if (getPosId() != null) {
            PointOfSaleRepository posRepository = new PointOfSaleRepository();
            if (!posRepository.existsNotDeleted(getPosId()))
                return false;
        }

        if (getLogin() == null || getLogin().isEmpty())
            return false;

        if (getPassword() == null || getPassword().isEmpty())
            return false;

        return result;
    }

}
