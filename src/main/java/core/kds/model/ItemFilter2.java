/*
 * Item query filter with a search term, point-of-sale visibility and active flags, profile include
 * and exclude lists, ids to skip among deleted items, permissions and a JSON API switch. It has no
 * setters, so values come only from deserialization; the four list getters substitute and store an
 * empty list for null, so callers can iterate or add without a null check.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.system.FormatUtils;

public class ItemFilter2 implements Filter<ItemFilter2> {
    @SerializedName("search")
    private String search;
    @SerializedName("show_in_open_pos")
    private Boolean showInOpenPos;
    @SerializedName("show_in_pos")
    private Boolean showInPos;
    @SerializedName("active")
    private Boolean active;
    @SerializedName("profiles")
    private List<String> profiles;
    @SerializedName("not_profiles")
    private List<String> notProfiles;
    @SerializedName("ignore_deleted_ids")
    private List<String> ignoreDeletedIds;
    @SerializedName("permissions")
    private List<String> permissions;
    /**
     * Primitive boolean, unlike the Boolean flags above, so it defaults to false and cannot be
     * left unset.
     */
    @SerializedName("json_api")
    private boolean jsonApi;

    public String getSearch() {
        return search;
    }

    public Boolean getShowInOpenPos() {
        return showInOpenPos;
    }

    public Boolean getShowInPos() {
        return showInPos;
    }

    public Boolean getActive() {
        return active;
    }

    public List<String> getProfiles() {
        if (FormatUtils.isNull(profiles))
            profiles = new ArrayList<>();
        return profiles;
    }

    public List<String> getNotProfiles() {
        if (FormatUtils.isNull(notProfiles))
            notProfiles = new ArrayList<>();
        return notProfiles;
    }

    public List<String> getIgnoreDeletedIds() {
        if (FormatUtils.isNull(ignoreDeletedIds))
            ignoreDeletedIds = new ArrayList<>();
        return ignoreDeletedIds;
    }

    public List<String> getPermissions() {
        if (FormatUtils.isNull(permissions))
            permissions = new ArrayList<>();
        return permissions;
    }

    public boolean isJsonApi() {
        return jsonApi;
    }
}
