package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.model.JsonModel;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Categoria de produto (coleção "categories"), com as subcategorias em "children".
 */
@Getter
@Setter
public class Category implements JsonModel<Category> {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("name_order")
    private String nameOrder;

    @SerializedName("icon")
    private String icon;

    @SerializedName("order")
    private String order;

    @SerializedName("next_category_id")
    private String nextCategoryId;

    @SerializedName("children")
    private List<Category> children = new ArrayList<>();

    @SerializedName("deleted_at")
    private String deletedAt;

    @Override
    public String getKey() {
        return id;
    }

    // A categoria está em uso quando ela ou uma subcategoria tem produtos no índice de busca
    public boolean isIn(Category stored, List<String> categoryIds) {
        if (categoryIds.contains(getId())) {
            return true;
        }
        for (Category child : getChildren()) {
            if (child.isIn(null, categoryIds)) {
                return true;
            }
        }
        return false;
    }

    public boolean isActive() {
        return FormatUtils.isEmptyText(deletedAt);
    }
}
