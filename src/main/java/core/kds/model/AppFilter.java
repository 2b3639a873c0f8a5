/*
 * Filter selecting apps by type, by numeric id and by connection state. Both list getters store an
 * empty list in place of null, so callers can add to the result and the change stays on the
 * filter.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.system.FormatUtils;

public class AppFilter implements Filter<AppFilter> {
    @SerializedName("app_types")
    List<String> appTypes;

    @SerializedName("app_ids")
    List<Integer> appIds;

    /**
     * Primitive, so a missing "connected_only" key leaves it false.
     */
    @SerializedName("connected_only")
    boolean connectedOnly;

    public List<String> getAppTypes() {
        if (FormatUtils.isNull(appTypes))
            setAppTypes(new ArrayList<>());
        return appTypes;
    }

    public void setAppTypes(List<String> appTypes) {
        this.appTypes = appTypes;
    }

    public List<Integer> getAppIds() {
        if (FormatUtils.isNull(appIds))
            setAppIds(new ArrayList<>());
        return appIds;
    }

    public void setAppIds(List<Integer> appIds) {
        this.appIds = appIds;
    }

    public boolean isConnectedOnly() {
        return connectedOnly;
    }

    public void setConnectedOnly(boolean connectedOnly) {
        this.connectedOnly = connectedOnly;
    }
}
