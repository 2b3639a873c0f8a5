package core.data.model.customer;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Vínculo do cliente com uma integração (tap, delivery): o código do cliente na plataforma {@code source}.
 * Gravado em {@code customers.integrations} e consultado por {@code source}/{@code integration_id}.
 */
public class Integration implements JsonModel<Integration> {

    @SerializedName("id")
    private Integer id;

    @SerializedName("source")
    private String source;

    @SerializedName("integration_id")
    private String integrationId;

    @Override
    public String getKey() {
        return source;
    }

    //region getters/setters

    public Integer getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getIntegrationId() {
        return integrationId;
    }

    public void setIntegrationId(String integrationId) {
        this.integrationId = integrationId;
    }

    //endregion
}
