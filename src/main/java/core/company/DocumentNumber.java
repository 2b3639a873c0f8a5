/*
 * Stores one authorized-XML entry (id, number, type, deletion marker) read from JSON. Two alias
 * getters return the number and the type under other names.
 */
package core.company;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Classe para conter número e tipo de um registro de XML autorizado da empresa
 */
public class DocumentNumber implements JsonModel<DocumentNumber> {

    @SerializedName("id")
    private Integer id;


    /**
     * Kept as a String, so leading zeros in the JSON value are preserved, and getCnpjOrCpf returns
     * it unchanged.
     */
    @SerializedName("number")
    private String number;


    @SerializedName("type")
    private String type;


    @SerializedName("deleted_at")
    private String deletedAt;

    /**
     * ======================================================
     * GETTERS E SETTERS
     * ======================================================
     */


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getCnpjOrCpf() {
        // Forwards to getNumber with no formatting or checks.
        return getNumber();
    }

    public String getDocumentType() {
        // Forwards to getType, so both report the same value, null included.
        return getType();
    }
}
