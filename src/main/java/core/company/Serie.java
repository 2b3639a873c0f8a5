/*
 * Describes one document series (name, type, current number, deletion marker) as read from JSON.
 * It only stores values and does no numbering itself.
 */
package core.company;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

/**
 * Classe para conter informação sobre série de documentos
 */
public class Serie implements JsonModel<Serie> {

    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private String type;

    /**
     * This is a boxed Integer, so a missing key leaves null instead of 0. Nothing here increments
     * it, so callers that derive the next number must handle null.
     */
    @SerializedName("current_number")
    private Integer currentNumber;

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

    public Integer getCurrentNumber() {
        return currentNumber;
    }

    public void setCurrentNumber(Integer currentNumber) {
        // Stores whatever value is given, null included, without comparing it to the previous
        // number.
        this.currentNumber = currentNumber;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }
}
