/*
 * One stock balance for a specific combination of attribute options, which
 * ProductStock.adjustBalance matches against or appends.
 */
package core.model.stock;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
public class StockAttribute implements JsonModel<StockAttribute> {

    @SerializedName("balance")
    private Double balance;

    @SerializedName("options")
    private List<StockAttributeOption> options;

    @SerializedName("deleted_at")
    private String deletedAt;

    /**
     * Created on first access so callers can add options directly to the returned list.
     */
    public List<StockAttributeOption> getOptions() {
        if (FormatUtils.isNull(options)) setOptions(new ArrayList<>());
        return options;
    }
}
