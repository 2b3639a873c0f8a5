/*
 * Holds a bank id and a minimum value, both kept as strings exactly as read from JSON, with
 * getters only.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;
import core.model.JsonModel;

public class TransferInfo implements JsonModel<TransferInfo> {

    @SerializedName("id_bank")
    private String bankId;

    @SerializedName("min_value")
    private String minValue;

    public String getBankId() {
        return bankId;
    }

    public String getMinValue() {
        return minValue;
    }
}
