/*
 * Plain record for a payment method as read from JSON, holding an id, name, type, NFe code and
 * deletion time. Gson maps each field to a snake_case name, with matching getters and setters. The
 * JsonModel key is the id, so records sharing an id share a key, and a null id gives a null key.
 */
package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class PaymentMethod implements JsonModel<PaymentMethod> {

    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "name")
    private String name;

    @SerializedName(value = "type")
    private String type;

    @SerializedName(value = "nfe_code")
    private String nfeCode;

    @SerializedName(value = "deleted_at")
    private String deletedAt;

    @Override
    public String getKey() {
        return getId();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNfeCode() {
        return nfeCode;
    }

    public void setNfeCode(String nfeCode) {
        this.nfeCode = nfeCode;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }
}
