package core.data.model.customer;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import core.enums.FieldType;
import core.model.JsonModel;

/**
 * Contato do cliente (e-mail e telefones), gravado em {@code customers.contacts}.
 * {@code id} é o código do contato na nuvem.
 */
public class CustomerContact implements JsonModel<CustomerContact> {

    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    @SerializedName("job_title")
    private String jobTitle;

    @SerializedName("email")
    @Validate(type = FieldType.EMAIL)
    private String email;

    @SerializedName("main_phone")
    @Validate(type = FieldType.PHONE)
    private String phone;

    @SerializedName("cell_phone")
    private String cellPhone;

    @SerializedName("updated_at")
    private String updatedAt;

    @Override
    public String getKey() {
        return id == null ? null : id.toString();
    }

    //region getters/setters

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    //endregion

    // Código da nuvem, copiado do contato devolvido após o envio do cliente
    public Integer getValue() {
        return id;
    }

    public void setValue(Integer value) {
        this.id = value;
    }
}
