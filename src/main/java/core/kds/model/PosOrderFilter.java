/*
 * Criteria for point-of-sale order queries: status ids, text and turnstile card search, table
 * selection, service, sale, status, reservation, source and customer ids. Both list getters store
 * an empty list in place of null, so isValid can loop over status ids without a null check.
 * Validation covers status ids only; every other field is accepted as given.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import core.model.JsonModel;

public class PosOrderFilter implements JsonModel<PosOrderFilter> {
    /**
     * The JSON key and field are singular while the accessors use the plural getStatusIds and
     * setStatusIds.
     */
    @SerializedName("status_id")
    List<Integer> statusId;

    @SerializedName("search")
    String search;

    @SerializedName("search_turnstile_card")
    String searchTurnstileCard;

    /**
     * Primitive, so it reads false when absent; tableId is a separate nullable field, and this
     * class does not reject both being set.
     */
    @SerializedName("without_table")
    boolean withoutTable;

    @SerializedName("table_id")
    Integer tableId;

    @SerializedName("customer_service_ids")
    List<String> customerServiceIds;

    /**
     * Boolean, so null means the sale criterion was not given.
     */
    @SerializedName("sale")
    Boolean sale;

    @SerializedName("pos_status_id")
    String posStatusId;

    @SerializedName("connection_reserve_id")
    String connectionReserveId;

    @SerializedName("source_tap")
    String sourceTap;

    @SerializedName("customer_id")
    String customerId;

    public List<Integer> getStatusIds() {
        if (statusId == null)
            statusId = new ArrayList<>();
        return statusId;
    }

    public void setStatusIds(List<Integer> statusId) {
        this.statusId = statusId;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getSearchTurnstileCard() {
        return searchTurnstileCard;
    }

    public void setSearchTurnstileCard(String searchTurnstileCard) {
        this.searchTurnstileCard = searchTurnstileCard;
    }

    public boolean isWithoutTable() {
        return withoutTable;
    }

    public void setWithoutTable(boolean withoutTable) {
        this.withoutTable = withoutTable;
    }

    public Integer getTableId() {
        return tableId;
    }

    public void setTableId(Integer tableId) {
        this.tableId = tableId;
    }

    public List<String> getCustomerServiceIds() {
        if (customerServiceIds == null)
            customerServiceIds = new ArrayList<>();
        return customerServiceIds;
    }

    public void setCustomerServiceIds(List<String> customerServiceIds) {
        this.customerServiceIds = customerServiceIds;
    }

    public Boolean getSale() {
        return sale;
    }

    public void setSale(Boolean sale) {
        this.sale = sale;
    }

    public String getPosStatusId() {
        return posStatusId;
    }

    public void setPosStatusId(String posStatusId) {
        this.posStatusId = posStatusId;
    }

    public String getConnectionReserveId() {
        return connectionReserveId;
    }

    public void setConnectionReserveId(String connectionReserveId) {
        this.connectionReserveId = connectionReserveId;
    }

    public String getSourceTap() {
        return sourceTap;
    }

    public void setSourceTap(String sourceTap) {
        this.sourceTap = sourceTap;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * Each status id must lie in 1 to 3: [1, 3] passes, [0] or [4] fails, and an empty or missing
     * list passes. A null entry throws NullPointerException on unboxing rather than returning
     * false.
     */
    @Override
    public boolean isValid() {
        for (Integer i : getStatusIds())
            if (i < 1 || i > 3)
                return false;
        return true;
    }
}
