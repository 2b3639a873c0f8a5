package core.category;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

/**
 * Empresa do grupo (coleção "companies", sincronizada de companies/all).
 */
@Getter
@Setter
public class Record implements JsonModel<Record> {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("deleted_at")
    private String deletedAt;

    @Override
    public String getKey() {
        return id;
    }
}
