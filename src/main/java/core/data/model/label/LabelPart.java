package core.data.model.label;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

/**
 * Seção de um modelo de etiqueta (label-sections), deslocando os itens que pertencem a ela.
 */
@Getter
@Setter
public class LabelPart implements JsonModel<LabelPart> {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("offset_x")
    private String offsetX;

    @SerializedName("offset_y")
    private String offsetY;

    @Override
    public String getKey() {
        return id;
    }
}
