/*
 * Text search settings with switches for ignoring a cache and marking the first page, all
 * settable. The switches are primitive booleans, so a missing key reads as false rather than null.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class TextPageFilter implements JsonModel<TextPageFilter> {

    @SerializedName("text")
    private String text;

    @SerializedName("ignore_cache")
    private boolean ignoreCache;

    @SerializedName("first_page")
    private boolean firstPage;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isIgnoreCache() {
        return ignoreCache;
    }

    public void setIgnoreCache(boolean ignoreCache) {
        this.ignoreCache = ignoreCache;
    }

    public boolean isFirstPage() {
        return firstPage;
    }

    public void setFirstPage(boolean firstPage) {
        this.firstPage = firstPage;
    }
}
