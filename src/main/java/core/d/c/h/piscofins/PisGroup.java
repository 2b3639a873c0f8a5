/*
 * Holds a PIS tax-group code with its id and deletion marker, read from JSON and nested in
 * PisCofinsGroup. getCst returns the same code.
 */
package core.d.c.h.piscofins;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Classe para definição de grupo tributário de PIS da empresa
 */
public class PisGroup implements JsonModel<PisGroup> {

    @SerializedName("id")
    private Integer id;

    @SerializedName("code")
    private String code;

    @SerializedName("deleted_at")
    private String deletedAt;
    
    
    /*
    |--------------------------------------------------
    | Getters e Setters
    |--------------------------------------------------
     */

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    // CST do grupo tributário
    public String getCst() {
        // Forwards to getCode with no conversion, so the CST is exactly the stored code string.
        return getCode();
    }
}
