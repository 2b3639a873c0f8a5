/*
 * Holds one company's registration and contact record as plain strings, with each field bound to
 * its JSON key by @SerializedName and exposed through a getter and setter pair.
 */
package core.company;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class CompanyData implements JsonModel<CompanyData> {

    @SerializedName("cnpj")
    private String cnpj;
    @SerializedName("contact")
    private String contact;
    @SerializedName("email")
    private String email;
    @SerializedName("phone")
    private String phone;
    @SerializedName("csrt")
    private String csrt;
    /**
     * The JSON key is "id_csrt" while the Java field is csrtId, so renaming either side breaks the
     * mapping for this one value.
     */
    @SerializedName("id_csrt")
    private String csrtId;
    /**
     * Kept as the raw string from JSON; nothing in this class parses it or checks whether it is
     * set.
     */
    @SerializedName("deleted_at")
    private String deletedAt;

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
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

    public String getCsrt() {
        return csrt;
    }

    public void setCsrt(String csrt) {
        this.csrt = csrt;
    }

    public String getCsrtId() {
        return csrtId;
    }

    public void setCsrtId(String csrtId) {
        this.csrtId = csrtId;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }
}
