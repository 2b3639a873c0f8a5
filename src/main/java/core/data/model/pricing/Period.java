package core.data.model.pricing;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Faixa horária de uma lista de preço (price-list/{id}/hour), gravada em "schedules" da lista.
 */
@Getter
@Setter
public class Period implements JsonModel<Period> {

    @SerializedName("start")
    private String start;

    @SerializedName("end")
    private String end;

    @SerializedName("days")
    private List<Integer> days = new ArrayList<>();

    @SerializedName("deleted_at")
    private String deletedAt;
}
