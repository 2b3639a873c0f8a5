/*
 * Describes a sale record, keyed by uniqueId, that lists the products and combos it holds together
 * with the user, app, reason and the included and removed timestamps, all mapped to JSON keys
 * through Gson. isValid is the gate. It checks the scalar fields first, then requires at least one
 * product or combo, then asks each Product and Combo to validate itself. The list getters create
 * and store empty lists when unset, so validation iterates empty lists.
 */
package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import core.annotations.ExportedField;
import core.model.JsonModel;
import app.system.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class Sale2 implements JsonModel<Sale2> {

    @ExportedField
    @SerializedName("unique_id")
    private String uniqueId;
    @ExportedField
    @SerializedName("sale_id")
    private String saleId;
    @ExportedField
    @SerializedName("pos_status_id")
    private String posStatusId;
    @ExportedField
    @SerializedName("user_id")
    private Integer userId;
    @ExportedField
    @SerializedName("user_name")
    private String userName;
    @ExportedField
    @SerializedName("app_id")
    private Integer appId;
    @ExportedField
    @SerializedName("appName")
    private String appName;
    @ExportedField
    @SerializedName("products")
    private List<Product> products;
    @ExportedField
    @SerializedName("combos")
    private List<Combo> combos;
    @ExportedField
    @SerializedName("reason")
    private String reason;
    @ExportedField
    @SerializedName("included_at")
    private String includedAt;
    @ExportedField
    @SerializedName("removed_at")
    private String removedAt;

    /**
     * The key comes from uniqueId, which has no getter of its own, so this is the only way to read
     * it.
     */
    @Override
    public String getKey() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getSaleId() {
        return saleId;
    }

    public void setSaleId(String saleId) {
        this.saleId = saleId;
    }

    public String getPosStatusId() {
        return posStatusId;
    }

    public void setPosStatusId(String posStatusId) {
        this.posStatusId = posStatusId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getAppId() {
        return appId;
    }

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<Product> getProducts() {
        // Stores the new list so later additions stay on the sale. isValid calls this, so
        // validating a sale with no products leaves an empty list in place.
        if (FormatUtils.isNull(products)) {
            setProducts(new ArrayList<>());
        }
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public List<Combo> getCombos() {
        if (FormatUtils.isNull(combos)) {
            setCombos(new ArrayList<>());
        }
        return combos;
    }

    public void setCombos(List<Combo> combos) {
        this.combos = combos;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getIncludedAt() {
        return includedAt;
    }

    public void setIncludedAt(String includedAt) {
        this.includedAt = includedAt;
    }

    public String getRemovedAt() {
        return removedAt;
    }

    public void setRemovedAt(String removedAt) {
        this.removedAt = removedAt;
    }

    /**
     * Returns false at the first failed check, so the order of the checks only decides which one
     * stops the scan.
     */
    @Override
    public boolean isValid() {
        boolean valid = true;
        if (FormatUtils.isEmptyText(this.getKey())) {
            return false;
        }
        if (FormatUtils.isEmptyText(this.getSaleId())) {
            return false;
        }
        // Both ids must be present and pass isPositiveInteger. The null check comes first, so
        // isPositiveInteger is never handed null.
        if (FormatUtils.isNull(this.getUserId()) || !FormatUtils.isPositiveInteger(this.getUserId())) {
            return false;
        }
        if (FormatUtils.isNull(this.getAppId()) || !FormatUtils.isPositiveInteger(this.getAppId())) {
            return false;
        }
        // Reason is optional, but when given it may have at most 200 characters: 200 passes and
        // 201 fails. The && means length() is not reached for empty text.
        if (!FormatUtils.isEmptyText(this.getReason()) && this.getReason().length() > 200) {
            return false;
        }
        // Both timestamps are required. Each must be non-empty and give a non-null result from
        // normalizeDateTime, so a sale without a removal time is rejected.
        if (FormatUtils.isEmptyText(this.getIncludedAt()) || FormatUtils.isNull(FormatUtils.normalizeDateTime(this.getIncludedAt()))) {
            return false;
        }
        if (FormatUtils.isEmptyText(this.getRemovedAt()) || FormatUtils.isNull(FormatUtils.normalizeDateTime(this.getRemovedAt()))) {
            return false;
        }
        // A sale needs at least one line. Two empty lists fail, while one product with no combos
        // passes.
        if (this.getProducts().size() == 0 && this.getCombos().size() == 0) {
            return false;
        }
        // Item checks run last and stop at the first invalid product or combo.
        for (Product product : this.getProducts()) {
            if (!product.isValid()) {
                return false;
            }
        }
        for (Combo combo : this.getCombos()) {
            if (!combo.isValid()) {
                return false;
            }
        }
        return valid;
    }

    /**
     * Passes true as the onlyExported flag, while toJsonFormatted lets the caller choose it.
     */
    public String toJson() {
        return FormatUtils.toJsonDefault(this, true);
    }

    public String toJsonFormatted(boolean onlyExported) {
        return FormatUtils.toJsonDefault(this, onlyExported);
    }
}
