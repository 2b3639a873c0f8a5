package core.data.model.promotion;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

/**
 * Faixa de valor de uma promoção progressiva.
 */
@Getter
@Setter
public class PriceRange implements JsonModel<PriceRange> {

    @SerializedName("min_value")
    private Double minValue;

    @SerializedName("max_value")
    private Double maxValue;

    @SerializedName("discount")
    private Double discount;
}
