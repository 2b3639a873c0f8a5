/*
 * Links a product id to a code and a list of attributes. It is keyed by the product id as text and
 * serializes itself through its own toJson4.
 */
package core.invoice.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import core.annotations.IndexedField;
import core.model.JsonModel;
import app.system.FormatUtils;

public class ProductReference implements JsonModel<ProductReference> {

    @SerializedName(value = "code")
    private String code;

    @SerializedName(value = "product_id")
    private Integer productId;

    @SerializedName(value = "attributes")
    private List<Attribute> attributes;

    @IndexedField
    @SerializedName(value = "deleted_at")
    private String deletedAt;

    @Override
    public String getKey() {
        // A null productId gives a null key; otherwise the key is the id as decimal text, for
        // example 42 gives "42".
        return getProductId() == null ? null : String.valueOf(getProductId());
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public List<Attribute> getAttributes() {
        // Stores an empty list on first access so callers never get null.
        if (attributes == null) {
            setAttributes(new ArrayList<>());
        }
        return attributes;
    }

    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    @Override
    public String toJson4() {
        // Serializes through FormatUtils.toJsonIncludingAnnotated, selecting by the SerializedName
        // annotation that all four fields carry.
        return FormatUtils.toJsonIncludingAnnotated(SerializedName.class, this, false);
    }
}
