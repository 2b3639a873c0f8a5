package core.kds.model;

import com.google.gson.annotations.SerializedName;

public class SettingsFilter implements Filter<SettingsFilter> {

    @SerializedName("search")
    private boolean search;

    public boolean isSearch() {
        return search;
    }
}
