/*
 * Paged request for point-of-sale orders: page and size, a nested order filter and several
 * top-level ids, all read-only and set by deserialization. isValid rejects a page below 1, a size
 * below 1 when a page is given, and a nested filter that fails its own isValid.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class PagedPosFilter implements JsonModel<PagedPosFilter> {
    @SerializedName("page")
    Integer page;

    @SerializedName("per_page")
    Integer perPage;

    @SerializedName("filter")
    PosOrderFilter filter;

    @SerializedName("customer_service_id")
    String customerServiceId;

    @SerializedName("code")
    String code;

    @SerializedName("table_id")
    Integer tableId;

    @SerializedName("pos_status_id")
    String posStatusId;

    @SerializedName("connection_reserve_id")
    String connectionReserveId;

    public Integer getPage() {
        return page;
    }

    public Integer getPerPage() {
        return perPage;
    }

    public PosOrderFilter getFilter() {
        return filter;
    }

    public String getCustomerServiceId() {
        return customerServiceId;
    }

    public Integer getTableId() {
        return tableId;
    }

    public String getCode() {
        return code;
    }

    public String getPosStatusId() {
        return posStatusId;
    }

    public String getConnectionReserveId() {
        return connectionReserveId;
    }

    @Override
    public boolean isValid() {
        // Size is ignored when page is null, so {"per_page": 0} alone passes.
        if (getPage() != null) {
            if (getPage() <= 0)
                return false;
            if (getPerPage() != null && getPerPage() <= 0)
                return false;
        }
        if (getFilter() != null && !getFilter().isValid())
            return false;
        return true;
    }
}
