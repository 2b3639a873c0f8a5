/*
 * A voucher with its products, issuing application, user and validity window, keyed by id.
 * renewIdentity draws a fresh six-digit code and then stamps the timestamps, while stampTimestamps
 * alone refreshes updatedAt and fills createdAt only once. getOriginal and requireInstance route
 * through these two methods, so calling either one changes the voucher. A voucher is valid only
 * when it has at least one product and every product is valid.
 */
package core.model.stock;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.annotations.ExportedField;
import core.enums.FieldType;
import core.invoice.model.Product;
import core.model.JsonModel;
import exceptions.ApiException;
import lombok.Getter;
import lombok.Setter;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Representing voucher product OUTPUT.
 */
@Getter
@Setter
public class Voucher implements JsonModel<Voucher> {

    /**
     * One shared generator supplies every voucher code.
     */
    private static final SecureRandom CODE_RANDOM = new SecureRandom();

    @ExportedField
    @Validate(required = true)
    @SerializedName("id")
    private String id;

    @ExportedField
    @SerializedName("code")
    private String code;

    @SerializedName("pos_status_id")
    private String posStatusId;

    @ExportedField
    @SerializedName("products")
    private List<Product> products;

    @Validate(required = true, type = FieldType.INTEGER)
    @ExportedField
    @SerializedName("app_id")
    private Integer appId;

    @Validate(required = true)
    @ExportedField
    @SerializedName("app_name")
    private String appName;

    @ExportedField
    @SerializedName("print_point_id")
    private String printPointId;

    @Validate(required = true, type = FieldType.INTEGER)
    @ExportedField
    @SerializedName("user_id")
    private String userId;

    @Validate(required = true, type = FieldType.STRING)
    @ExportedField
    @SerializedName("user_name")
    private String userName;

    @ExportedField
    @SerializedName("validity_amount")
    private Integer validityAmount;

    @ExportedField
    @SerializedName("validity_unit")
    private String validityUnit;

    @Validate(required = true, type = FieldType.DATETIME)
    @ExportedField
    @SerializedName("validity_at")
    private String validityAt;

    @Validate(required = true, type = FieldType.DATETIME)
    @ExportedField
    @SerializedName("started_at")
    private String startedAt;

    @ExportedField
    @SerializedName("created_at")
    private String createdAt;

    @ExportedField
    @SerializedName("updated_at")
    private String updatedAt;

    @ExportedField
    @SerializedName("deleted_at")
    private String deletedAt;

    @Override
    public String getKey() {
        return getId();
    }

    /**
     * Creates the list on first access, so isValid and hasAnyProductFlag see an empty list rather
     * than null.
     */
    public List<Product> getProducts() {
        if (FormatUtils.isNull(products)) setProducts(new ArrayList<>());
        return products;
    }

    public boolean hasAnyProductFlag() {
        return getProducts().stream().anyMatch(Product::isPrintLabel);
    }

    @Override
    public boolean isValid() {
        // An empty product list is invalid even though the loop below would pass it.
        if (getProducts().isEmpty()) return false;
        for (var product : getProducts()) if (!product.isValid()) return false;
        return true;
    }

    public Voucher renewIdentity() {
        // nextInt(1_000_000) yields 0 to 999999 and %06d pads it to six digits, for example 4217
        // becomes "004217".
        setCode(String.format("%06d", CODE_RANDOM.nextInt(1_000_000)));

        return stampTimestamps();
    }

    public Voucher stampTimestamps() {
        setUpdatedAt(FormatUtils.nowDateTimeMillis());
        // createdAt is set only when empty, so the first stamp gives both timestamps the same
        // value and later stamps leave createdAt alone.
        if (FormatUtils.isEmptyText(getCreatedAt())) setCreatedAt(getUpdatedAt());

        return this;
    }

    public String toSignedJson() {
        return FormatUtils.toJsonDefault(this, false);
    }

    @Override
    public Voucher requireInstance() throws ApiException {
        return stampTimestamps();
    }

    /**
     * Each call replaces the code and timestamps before returning this same instance.
     */
    @Override
    public Voucher getOriginal() {
        return renewIdentity();
    }
}
