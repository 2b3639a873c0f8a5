/*
 * Carries one consumption line as a Gson-mapped JSON model, with price, quantity, total and
 * creation time marked required through @Validate, and converts between it and invoice Product and
 * Combo entries. readFrom parses a product's text fields into this item, stamps a creation time
 * and throws IntegrationException when validation fails. writeTo and writeToEntry go the other
 * way: they write absolute plain-text amounts, clear tax and discount, and flag the target invalid
 * when it fails its own checks. getPrice and getQuantity derive and cache missing values from
 * sellingPrice and servedMl, so set those before either getter is first called.
 */
package core.consumption.model;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import com.google.gson.annotations.SerializedName;
import core.model.JsonModel;
import core.d.c.h.product.ProductTax;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.enums.FieldType;
import core.integration3.IntegrationException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class ConsumptionItem implements JsonModel<ConsumptionItem> {

    @SerializedName("id")
    private String itemId;
    @SerializedName("idTransaction")
    private String transactionId;
    @SerializedName("transactionReference")
    private String transactionReference;
    @SerializedName("reversed")
    private Boolean reversed;
    @SerializedName("type")
    private String type;
    @SerializedName("price")
    @Validate(required = true, type = FieldType.DOUBLE)
    private Double price;
    @SerializedName("sellingPrice")
    private Double sellingPrice;
    @SerializedName("quantity")
    @Validate(required = true, type = FieldType.DOUBLE)
    private Double quantity;
    /**
     * When set, getQuantity multiplies this by 0.001 and getPrice multiplies sellingPrice by 1000,
     * so quantity × price stays the same as servedMl × sellingPrice.
     */
    @SerializedName("mlServed")
    private Double servedMl;
    @SerializedName("total")
    @Validate(required = true, type = FieldType.DOUBLE)
    private Double total;
    @SerializedName("sku")
    private String sku;
    @SerializedName("product")
    private String product;
    @SerializedName("category")
    private String category;
    @SerializedName("createdAt")
    @Validate(required = true)
    private String createdAt;

    public ConsumptionItem() {
    }

    /**
     * Reads and validates the product during construction, so an invalid product makes this
     * constructor throw.
     */
    public ConsumptionItem(Product product) throws IntegrationException {
        this.readFrom(product);
    }

    private ConsumptionItem(Combo combo) throws IntegrationException {
        this.writeToEntry(combo);
    }

    /**
     * Writes into the given product rather than reading from it; with full set it also resets the
     * product's lists.
     */
    public ConsumptionItem(Product product, boolean full) {
        this.writeTo(product, full);
    }

    /**
     * Falls back to the transaction id when the item id is empty, so callers may get the
     * transaction id here.
     */
    public String getItemId() {
        if(!FormatUtils.isEmptyText(this.itemId)) {
            return this.itemId;
        } else {
            return this.getTransactionId();
        }
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionReference() {
        return this.transactionReference;
    }

    public void setTransactionReference(String transactionReference) {
        this.transactionReference = transactionReference;
    }

    public Boolean getReversed() {
        return this.reversed;
    }

    /**
     * A null flag counts as not reversed.
     */
    public boolean isReversed() {
        return !FormatUtils.isNull(this.getReversed()) && this.getReversed();
    }

    public void setReversed(Boolean reversed) {
        this.reversed = reversed;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isAdjustment() {
        return "P".equals(this.getType()) || "D".equals(this.getType());
    }

    /**
     * Derives a missing price and stores it in the field, so later changes to sellingPrice or
     * servedMl no longer affect it. Example: sellingPrice 0.012 with servedMl set gives 0.012 ×
     * 1000 = 12.0. Without servedMl the price is sellingPrice itself, and with neither set it
     * stays null.
     */
    public Double getPrice() {
        if(!FormatUtils.isNull((Object) this.price)) {
            return this.price;
        }

        if(!FormatUtils.isNull((Object) this.getSellingPrice())) {
            if(!FormatUtils.isNull((Object) this.getServedMl())) {
                this.price =
                    FormatUtils.doubleToDecimal(this.getSellingPrice())
                        .multiply(new BigDecimal("1000"))
                        .doubleValue();
            } else {
                this.price = this.getSellingPrice();
            }
        }

        return this.price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getSellingPrice() {
        return this.sellingPrice;
    }

    public void setSellingPrice(Double sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    /**
     * Derives and caches a missing quantity from servedMl, for example 350 × 0.001 = 0.35. With no
     * quantity and no servedMl it returns null.
     */
    public Double getQuantity() {
        if(!FormatUtils.isNull((Object) this.quantity)) {
            return this.quantity;
        }

        if(!FormatUtils.isNull((Object) this.getServedMl())) {
            this.quantity =
                FormatUtils.doubleToDecimal(this.getServedMl())
                    .multiply(
                        new BigDecimal("0.001")
                    ).doubleValue();
        }

        return this.quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public Double getServedMl() {
        return this.servedMl;
    }

    public void setServedMl(Double servedMl) {
        this.servedMl = servedMl;
    }

    public Double getTotal() {
        return this.total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public String getSku() {
        return this.sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getProduct() {
        return this.product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Overwrites this item's id, reference, names, sku, amounts and creation time from the
     * product. Category is also filled from the product name.
     */
    public ConsumptionItem readFrom(Product product) throws IntegrationException {
        this.setItemId(product.getId());
        this.setTransactionReference(product.getReference());
        this.setProduct(product.getName());
        this.setCategory(product.getName());
        this.setSku(product.getSku());
        this.setQuantity(FormatUtils.parseDoubleOrZero(product.getQuantityText()));
        this.setPrice(FormatUtils.parseDoubleOrZero(product.getPriceText()));
        this.setTotal(FormatUtils.parseDoubleOrZero(product.getTotalText()));

        // The decimal parse replaces the total set on the line above, so the stored total comes
        // from this conversion.
        this.setTotal(FormatUtils.parseDecimalOrZero(
            product.getTotalText()
        ).doubleValue());

        // Reformats the product's timestamp as ISO text with an offset; the next check covers the
        // case where this yields empty text.
        this.setCreatedAt(
            FormatUtils.formatIsoWithOffset(
                FormatUtils.parseDateTimeNoMillis(product.getCreatedAt())
            )
        );

        // Puts the current time in place of an empty result, so the required createdAt is filled
        // before validation.
        if(FormatUtils.isEmptyText(this.getCreatedAt())) {
            this.setCreatedAt(
                FormatUtils.formatIsoWithOffset(
                    new Date(System.currentTimeMillis())
                )
            );
        }

        // Validation runs after every field is written, so when it throws, this item already holds
        // the product's values.
        if(!this.isValid()) {
            throw new IntegrationException(
                String.format(
                    "Produto inválido %s para integração ENJOY.",
                    this.getProduct()
                )
            );
        }

        return this;
    }

    /**
     * Amounts are written as absolute plain strings, so a quantity, price or total of -2.5 becomes
     * "2.5".
     */
    public Product writeTo(Product product, boolean full) {
        product.setQuantityText(
            FormatUtils.doubleToDecimal(this.getQuantity())
                .abs().toPlainString()
        );

        product.setPriceText(
            FormatUtils.doubleToDecimal(this.getPrice())
                .abs().toPlainString()
        );

        product.setTotalText(
            FormatUtils.doubleToDecimal(this.getTotal())
                .abs().toPlainString()
        );

        // getItemId already falls back to the transaction id, so the transaction reference is used
        // only when both are empty.
        product.setId(
            FormatUtils.isEmptyText(this.getItemId())
                ? this.getTransactionReference() : this.getItemId()
        );

        // Tax and discount are cleared on every write, whether full or not.
        product.setTax((ProductTax) null);
        product.setDiscountValue((Double) null);

        // With full set, attributes, coupons, observations and additionals are also replaced by
        // new empty lists.
        if(full) {
            product.setAttributes(new ArrayList<>());
            product.setConsumptionCoupons(new ArrayList<>());
            product.setObservations(new ArrayList<>());
            product.setTax((ProductTax) null);
            product.setAdditionals(new ArrayList<>());
        }

        // Reads createdAt as ISO text with milliseconds in UTC, while writeToEntry parses it with
        // an offset. The result is then reformatted for the product.
        product.setCreatedAt(
            FormatUtils.formatDateTime(
                FormatUtils.parseIsoMillisUtc(this.getCreatedAt())
            )
        );

        // The invalid flag is only set here and never cleared, so a product that was already
        // marked invalid stays invalid.
        if(product.isInvalid() || !product.isValid()) {
            product.setInvalid(true);
        }

        return product;
    }

    public Combo writeToEntry(Combo combo) {
        combo.setQuantityText(
            FormatUtils.doubleToDecimal(this.getQuantity())
                .abs().toPlainString()
        );

        combo.setPriceText(
            FormatUtils.doubleToDecimal(this.getPrice())
                .abs().toPlainString()
        );

        combo.setTotalText(
            FormatUtils.doubleToDecimal(this.getTotal())
                .abs().toPlainString()
        );

        combo.setId(
            FormatUtils.isEmptyText(this.getItemId())
                ? this.getTransactionReference() : this.getItemId()
        );

        combo.setDiscountValue((Double) null);

        combo.setCreatedAt(
            FormatUtils.formatDateTime(
                FormatUtils.parseIsoWithOffset(this.getCreatedAt())
            )
        );

        // Each child product loses its attributes, coupons, observations, tax, discount and
        // additionals. Its total is then recomputed from its own price and quantity text.
        combo.getProducts().forEach(product -> {
            product.setAttributes(new ArrayList<>());
            product.setConsumptionCoupons(new ArrayList<>());
            product.setObservations(new ArrayList<>());
            product.setTax((ProductTax) null);
            product.setDiscountValue((Double) null);
            product.setAdditionals(new ArrayList<>());

            // Example: price "2.50" and quantity "3" give the BigDecimal product "7.50".
            product.setTotalText(
                FormatUtils
                    .parseDecimalOrZero(product.getPriceText())
                    .multiply(
                        FormatUtils.parseDecimalOrZero(
                            product.getQuantityText()
                        )
                    ).toPlainString()
            );
        });

        // As in writeTo, the combo is only flagged invalid here and never cleared.
        if(combo.isInvalid() || !combo.isValid()) {
            combo.setInvalid(true);
        }

        return combo;
    }
}
