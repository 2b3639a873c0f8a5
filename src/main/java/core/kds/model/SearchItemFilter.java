package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.system.FormatUtils;

public class SearchItemFilter implements Filter<SearchItemFilter> {

    @SerializedName("name")
    private String name;

    @SerializedName("category_id")
    private String categoryId;

    @SerializedName("ids")
    private List<String> ids;

    @SerializedName("tap_flg_item")
    private Boolean tapItemFlag;

    @SerializedName("tap_flg_beer")
    private Boolean tapBeerFlag;

    @SerializedName("ignore_available_for_sale")
    private boolean ignoreAvailableForSale;

    @SerializedName("with_validity_amount")
    private boolean withValidityAmount;

    @SerializedName("customer_category_id")
    private Integer customerCategoryId;

    @SerializedName("module")
    private String module;

    public String getName() {
        return name;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public List<String> getIds() {
        if (FormatUtils.isNull(ids))
            ids = new ArrayList<>();
        return ids;
    }

    public Boolean getTapItemFlag() {
        return tapItemFlag;
    }

    public Boolean getTapBeerFlag() {
        return tapBeerFlag;
    }

    public boolean isIgnoreAvailableForSale() {
        return ignoreAvailableForSale;
    }

    public boolean isWithValidityAmount() {
        return withValidityAmount;
    }

    public Integer getCustomerCategoryId() {
        return customerCategoryId;
    }

    public String getModule() {
        return module;
    }
}
