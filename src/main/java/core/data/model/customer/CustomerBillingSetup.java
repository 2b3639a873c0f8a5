package core.data.model.customer;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Configuração de crediário do cliente, recebida da nuvem na relação {@code customer-billing-setup}.
 */
public class CustomerBillingSetup implements JsonModel<CustomerBillingSetup> {

    @SerializedName("id")
    private Integer id;

    @SerializedName("remote_id")
    private String remoteId;

    @Override
    public String getKey() {
        return remoteId;
    }

    //region getters/setters

    public Integer getId() {
        return id;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    //endregion
}
