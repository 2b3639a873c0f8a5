/*
 * Holds one Gson-mapped stock movement record: an id, the stock it belongs to, amount and cost as
 * nullable Doubles, and expiration, creation and deletion stamps kept as plain strings. It has
 * only field accessors, with no checks or derived values. SaleItem carries one as its
 * stockMovement.
 */
package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import core.annotations.ExportedField;
import core.model.JsonModel;

/**
 * Bound to itself as the JsonModel type, unlike SaleItem, which leaves the type to its caller.
 */
public class StockEntry implements JsonModel<StockEntry> {

    @ExportedField
    @SerializedName("id")
    private String id;

    @ExportedField
    @SerializedName("stock_id")
    private String stockId;

    /**
     * Nullable, so an unset amount stays distinct from zero.
     */
    @ExportedField
    @SerializedName("amount")
    private Double amount;

    @ExportedField
    @SerializedName("cost")
    private Double cost;

    @ExportedField
    @SerializedName("expiration_date")
    private String expirationDate;

    @ExportedField
    @SerializedName("created_at")
    private String createdAt;

    /**
     * Stored as given; nothing in this class reads it to hide or skip the entry.
     */
    @ExportedField
    @SerializedName("deleted_at")
    private String deletedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStockId() {
        return stockId;
    }

    public void setStockId(String stockId) {
        this.stockId = stockId;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }
}
