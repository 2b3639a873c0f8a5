package core.data.model.customer;

import com.google.gson.annotations.SerializedName;

import core.data.json.customer.CategoryJsonSerializer;
import core.model.JsonModel;

/**
 * Categoria de cliente (coleção {@code customerCategories}), sincronizada da página "customer-category".
 */
public class CustomerCategory implements JsonModel<CustomerCategory> {

    @SerializedName("id")
    private Integer id;

    @SerializedName("name")
    private String name;

    @SerializedName("flg_wholesale")
    private boolean wholesale;

    @SerializedName("percent_discount")
    private Double percentDiscount;

    @SerializedName("negative_credit_limit")
    private Double negativeCreditLimit;

    @SerializedName("purchase_limit")
    private PurchaseLimit purchaseLimit;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("deleted_at")
    private String deletedAt;

    @Override
    public String getKey() {
        return id == null ? null : id.toString();
    }

    //region getters/setters

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWholesale(boolean wholesale) {
        this.wholesale = wholesale;
    }

    public void setPercentDiscount(Double percentDiscount) {
        this.percentDiscount = percentDiscount;
    }

    public void setNegativeCreditLimit(Double negativeCreditLimit) {
        this.negativeCreditLimit = negativeCreditLimit;
    }

    public PurchaseLimit getPurchaseLimit() {
        return purchaseLimit;
    }

    public void setPurchaseLimit(PurchaseLimit purchaseLimit) {
        this.purchaseLimit = purchaseLimit;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    //endregion

    @Override
    public String toPrettyJson() {
        return new CategoryJsonSerializer().serializeCategory(this, null, null).toString();
    }
}
