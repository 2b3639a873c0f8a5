package core.kds.model;

import com.google.gson.annotations.SerializedName;

public class PriceListFilter implements Filter<PriceListFilter> {

    @SerializedName("customer_category_id")
    private Integer categoryId;

    @SerializedName("module")
    private String module;

    @SerializedName("wholesale")
    private Boolean wholesale;

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getModule() {
        return module;
    }

    public Boolean getWholesale() {
        return wholesale;
    }
}
