package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.system.FormatUtils;

public class TableCriteria implements Filter<TableCriteria> {

    @SerializedName("name")
    private String name;

    @SerializedName("statuses")
    private List<String> statuses;

    @SerializedName("bound")
    private Boolean bound;

    public String getName() {
        return name;
    }

    public List<String> getStatuses() {
        if (FormatUtils.isNull(statuses))
            statuses = new ArrayList<>();
        return statuses;
    }

    public Boolean getBound() {
        return bound;
    }
}
