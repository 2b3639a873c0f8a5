package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.system.FormatUtils;
import core.model.JsonModel;

/**
 * Página da listagem de vendas (SaleController.index): página, critérios (SaleFilter) e ordenação.
 */
public class SaleFilter2 implements JsonModel<SaleFilter2> {

    @SerializedName("page")
    private Integer page;

    @SerializedName("per_page")
    private Integer perPage;

    @SerializedName("filter")
    private SaleFilter criteria;

    @SerializedName("order")
    private List<String> sorting;

    public Integer getPage() {
        return page;
    }

    public Integer getPerPage() {
        return perPage;
    }

    public SaleFilter getCriteria() {
        if (FormatUtils.isNull(criteria))
            criteria = new SaleFilter();
        return criteria;
    }

    public List<String> getSorting() {
        if (FormatUtils.isNull(sorting))
            sorting = new ArrayList<>();
        return sorting;
    }

    @Override
    public boolean isValid() {
        if (page != null && page < 1)
            return false;
        return perPage == null || perPage >= 1;
    }
}
