/*
 * Pairs an integration key and type with its IntegrationConfig, all mapped from JSON by field
 * name.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class Integration implements JsonModel<Integration>{

    @SerializedName("key")
    private String key;

    @SerializedName("type")
    private String type;

    /**
     * Nested settings object; it is null when the JSON has no configs key.
     */
    @SerializedName("configs")
    private IntegrationConfig configs;

    /**
     * Reader for the key field; the matching setter is setKey.
     */
    public String getKey2() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IntegrationConfig getConfigs() {
        return configs;
    }

    public void setConfigs(IntegrationConfig configs) {
        this.configs = configs;
    }
}
