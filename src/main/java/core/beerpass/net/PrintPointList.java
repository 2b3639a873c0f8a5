/*
 * Wraps the print point array sent under "data" and gives back a stored empty list when it is
 * absent.
 */
package core.beerpass.net;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import core.model.JsonModel;
import app.system.FormatUtils;

public class PrintPointList implements JsonModel<PrintPointList> {

    @SerializedName("data")
    private List<PrintPoint> data;

    /**
     * Later calls return the same list object, so callers may add to it.
     */
    public List<PrintPoint> getData() {
        if (FormatUtils.isNull(data)) {
            this.setData(new ArrayList<>());
        }
        return data;
    }

    public void setData(List<PrintPoint> data) {
        this.data = data;
    }
}
