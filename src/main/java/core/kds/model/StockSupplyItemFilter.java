package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.system.FormatUtils;

public class StockSupplyItemFilter implements Filter<StockSupplyItemFilter> {

    @SerializedName("product_ids")
    private List<String> productIds;

    @SerializedName("statuses")
    private List<String> statuses;

    @SerializedName("started_from")
    private String startedFrom;

    @SerializedName("started_to")
    private String startedTo;

    @SerializedName("validity_from")
    private String validityFrom;

    @SerializedName("validity_to")
    private String validityTo;

    public List<String> getProductIds() {
        if (FormatUtils.isNull(productIds))
            productIds = new ArrayList<>();
        return productIds;
    }

    public List<String> getStatuses() {
        if (FormatUtils.isNull(statuses))
            statuses = new ArrayList<>();
        return statuses;
    }

    public String getStartedFrom() {
        return startedFrom;
    }

    public String getStartedTo() {
        return startedTo;
    }

    public String getValidityFrom() {
        return validityFrom;
    }

    public String getValidityTo() {
        return validityTo;
    }
}
