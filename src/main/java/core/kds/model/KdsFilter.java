/*
 * Filter for KDS queries by status list, search text, customer search, KDS id, excluded source
 * types, a partial search switch and an update time. The status and excluded source type getters
 * replace null with a stored empty list, so results can be added to directly.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.system.FormatUtils;

public class KdsFilter implements Filter<KdsFilter> {

    /**
     * Public as well as lazily filled by getStatus; reading the field directly can still yield
     * null.
     */
    @SerializedName("status")
    public List<String> status;

    @SerializedName("search")
    private String search;

    @SerializedName("search_customer")
    private String searchCustomer;

    @SerializedName("kds_id")
    private String kdsId;

    @SerializedName("not_source_types")
    private List<String> notSourceTypes;

    @SerializedName("partial_search")
    private boolean partialSearch;

    @SerializedName("updated_at")
    private String updatedAt;

    /**
     * Tests null directly rather than through FormatUtils.isNull as the other list getter here
     * does.
     */
    public List<String> getStatus() {
        if (status == null)
            setStatus(new ArrayList<>());
        return status;
    }

    public void setStatus(List<String> status) {
        this.status = status;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getSearchCustomer() {
        return searchCustomer;
    }

    public String getKdsId() {
        return kdsId;
    }

    public List<String> getNotSourceTypes() {
        if (FormatUtils.isNull(notSourceTypes))
            notSourceTypes = new ArrayList<>();
        return notSourceTypes;
    }

    public boolean isPartialSearch() {
        return partialSearch;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

}
