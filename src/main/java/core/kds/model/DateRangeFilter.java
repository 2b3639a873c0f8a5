/*
 * Start and end dates for a range query, kept as unparsed strings under "date_start" and
 * "date_end"; neither is required nor checked for order, so either bound may be null.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class DateRangeFilter implements JsonModel<DateRangeFilter> {

    @SerializedName("date_start")
    private String dateStart;

    @SerializedName("date_end")
    private String dateEnd;

    public String getDateStart() {
        return dateStart;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }
}
