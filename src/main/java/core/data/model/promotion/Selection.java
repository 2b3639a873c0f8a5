package core.data.model.promotion;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

/**
 * Seleção de itens (produto, categoria...) a que uma promoção se aplica.
 */
@Getter
@Setter
public class Selection implements JsonModel<Selection> {

    @SerializedName("type")
    private String type;

    @SerializedName("reference_id")
    private String referenceId;

    @SerializedName("amount")
    private Double amount;
}
