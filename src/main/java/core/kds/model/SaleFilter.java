package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.system.FormatUtils;

public class SaleFilter implements Filter<SaleFilter> {

    @SerializedName("pos_status_id")
    private String posId;

    @SerializedName("status_ids")
    private List<Integer> statuses;

    @SerializedName("customer_id")
    private String customerId;

    @SerializedName("table")
    private Boolean table;

    @SerializedName("limit_days")
    private Integer limitDays;

    @SerializedName("schedule_limit")
    private Integer scheduleLimit;

    @SerializedName("hide_items")
    private boolean hideItems;

    @SerializedName("unlimited")
    private boolean unlimited;

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public List<Integer> getStatuses() {
        if (FormatUtils.isNull(statuses))
            statuses = new ArrayList<>();
        return statuses;
    }

    public void setStatuses(Integer... statuses) {
        this.statuses = new ArrayList<>(Arrays.asList(statuses));
    }

    public String getCustomerIdentifier() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public Boolean getTable() {
        return table;
    }

    public Integer getLimitDays() {
        return limitDays;
    }

    public void setLimitDays(Integer limitDays) {
        this.limitDays = limitDays;
    }

    public Integer getScheduleLimit() {
        return scheduleLimit;
    }

    public void setScheduleLimit(Integer scheduleLimit) {
        this.scheduleLimit = scheduleLimit;
    }

    public boolean isHideItems() {
        return hideItems;
    }

    public boolean isUnlimited() {
        return unlimited;
    }
}
