package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UnitOfMeasure implements JsonModel<UnitOfMeasure> {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("symbol")
    private String symbol;

    @SerializedName("type")
    private String type;

    @SerializedName("decimal_places")
    private int decimalPlaces;

    @SerializedName("calculate_area")
    private boolean calculateArea;

    public String getAbbreviation() {
        return symbol;
    }

    @Override
    public String getKey() {
        return id;
    }
}
