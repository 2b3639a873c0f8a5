package core.order;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

/**
 * Série de comandas (command-serie): faixa de números [start, end] válida para comandas.
 */
@Getter
@Setter
public class Period implements JsonModel<Period> {

    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    @SerializedName("start")
    private Integer start;

    @SerializedName("end")
    private Integer end;

    @SerializedName("deleted_at")
    private String deletedAt;
}
