package core.data.model.customer;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import core.enums.FieldType;
import core.model.JsonModel;

/**
 * Endereço do cadastro do cliente, gravado em {@code customers.addresses} pela chave {@code unique_id}.
 * {@code id_web} é o código do endereço na nuvem. O endereço da venda é {@link core.beerpass.net.Address}.
 */
public class Address implements JsonModel<Address> {

    @SerializedName("unique_id")
    private String uniqueId;

    @SerializedName("id_web")
    private Integer idWeb;

    @SerializedName("remote_id")
    private String remoteId;

    @SerializedName("type")
    private String type;

    @SerializedName("zip_code")
    @Validate(type = FieldType.CEP)
    private String zipCode;

    @SerializedName("street")
    private String street;

    @SerializedName("number")
    private String number;

    @SerializedName("district")
    private String district;

    @SerializedName("complement")
    private String complement;

    @SerializedName("id_city")
    private String idCity;

    @SerializedName("city")
    private String city;

    @SerializedName("state")
    private String state;

    @SerializedName("latitude")
    private String latitude;

    @SerializedName("longitude")
    private String longitude;

    @SerializedName("updated_at")
    private String updatedAt;

    @Override
    public String getKey() {
        return uniqueId;
    }

    //region getters/setters

    public String getUniqueId() {
        return uniqueId;
    }

    public Integer getIdWeb() {
        return idWeb;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getType() {
        return type;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    //endregion

    // O endereço da venda traz no id a chave do endereço do cadastro
    public void setId(String id) {
        this.uniqueId = id;
    }

    // Código da nuvem (id do recurso "address")
    public void setId(Integer id) {
        this.idWeb = id;
    }

    public Integer getValue() {
        return idWeb;
    }

    public void setValue(Integer value) {
        this.idWeb = value;
    }

    public Address fromJson(String json) {
        return fromJson2(json);
    }
}
