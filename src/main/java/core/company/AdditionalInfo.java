/*
 * Holds one additional-information entry of a company, with each field tied to a JSON key through
 * Gson's @SerializedName. The only logic is in isEnabled, which combines autoComplete and
 * deletedAt, and getText, which returns the description under another name.
 */
package core.company;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Classe para mapear as informações adicionais atribuídas a companhia
 */
public class AdditionalInfo implements JsonModel<AdditionalInfo> {

    @SerializedName("id")
    private Integer id;


    @SerializedName("title")
    private String title;


    @SerializedName("description")
    private String description;


    @SerializedName("type")
    private String type;


    /**
     * This is a boxed Boolean, so an absent key leaves it null rather than false, and isEnabled
     * treats null the same as false.
     */
    @SerializedName("auto_complete")
    private Boolean autoComplete;


    /**
     * isEnabled treats null or an empty string as not deleted. Any other text counts as deleted,
     * whatever its format.
     */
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getAutoComplete() {
        return autoComplete;
    }

    public void setAutoComplete(Boolean autoComplete) {
        this.autoComplete = autoComplete;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    public String getText() {
        // Forwards to getDescription unchanged, null included.
        return getDescription();
    }

    // Informação incluída automaticamente na nota
    public boolean isEnabled() {
        // For example, autoComplete true with deletedAt null or "" gives true, while autoComplete
        // null or false, or a non-empty deletedAt, gives false. Boolean.TRUE.equals avoids
        // unboxing a null.
        return Boolean.TRUE.equals(getAutoComplete()) && (getDeletedAt() == null || getDeletedAt().isEmpty());
    }
}
