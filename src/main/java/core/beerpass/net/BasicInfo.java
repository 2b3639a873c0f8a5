/*
 * Holds an app's name and id read from JSON; the keys differ in style, "appName" versus "app_id".
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class BasicInfo implements JsonModel<BasicInfo> {

    @SerializedName("appName")
    private String appName;

    @SerializedName("app_id")
    private String appId;

    public String getAppName() {
        return appName;
    }

    public String getAppId() {
        return appId;
    }
}
