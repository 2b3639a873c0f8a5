/*
 * Identifies one selected option of one attribute inside a stock entry.
 */
package core.model.stock;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StockAttributeOption implements JsonModel<StockAttributeOption> {

    @SerializedName("attribute_id")
    private String attributeId;

    @SerializedName("option_id")
    private String optionId;

    @SerializedName("deleted_at")
    private String deletedAt;

    /**
     * Both ids must match, and this instance's ids must be non-null because equals is called on
     * them.
     */
    public boolean match(StockAttributeOption option) {
        return getAttributeId().equals(option.getAttributeId()) && getOptionId().equals(option.getOptionId());
    }
}
