/*
 * Request filter for app files, bound from JSON by Gson through the @SerializedName keys, with
 * read-only access to everything except the search list. Name, version and file type carry
 * required @Validate rules, and the file type lists three allowed values, but isValid below does
 * not consult any of them.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.model.JsonModel;

public class AppFileFilter implements JsonModel<AppFileFilter> {

    @Validate(required = true)
    @SerializedName("app_name")
    private String appName;

    @Validate(required = true)
    @SerializedName("app_version")
    private String appVersion;

    @Validate(allowedValues = {"TYPE_I", "TYPE_II", "TYPE_III"}, required = true)
    @SerializedName("file_type")
    private String fileType;

    @SerializedName("stock_total")
    private boolean stockTotal;

    @SerializedName("date_from")
    private String dateFrom;

    @SerializedName("date_to")
    private String dateTo;

    @SerializedName("search")
    private List<String> search;

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getFileType() {
        return fileType;
    }

    public boolean isStockTotal() {
        return stockTotal;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    /**
     * Replaces a null search list with a new empty list stored through setSearch, so later calls
     * return that same list and additions to it stay on the filter.
     */
    public List<String> getSearch() {
        if (FormatUtils.isNull(search))
            setSearch(new ArrayList<>());
        return search;
    }

    public void setSearch(List<String> search) {
        this.search = search;
    }

    /**
     * Returns true for every field combination, including a missing name or a file type outside
     * the allowed list.
     */
    @Override
    public boolean isValid() {
        return true;
    }
}
