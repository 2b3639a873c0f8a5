/*
 * Maps a sale line between the JSON form used by the ITAP integration, whose keys come from the
 * Gson annotations, and the invoice Product and Combo models. The load methods copy fields from a
 * model into this item, derive the total, then call isValid and throw IntegrationException on
 * failure. The export methods write the item back onto a caller-supplied model, reformat the sale
 * date and mark the model invalid if its own checks fail. Quantity is reached only through
 * getQuantityText and setQuantityText, which here do nothing, so quantity round-trips only when an
 * override stores it.
 */
package core.integration3.itap.sale.item;

import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import app.system.FormatUtils;
import core.enums.FieldType;
import core.integration3.IntegrationException;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.d.c.h.product.ProductTax;

import java.util.ArrayList;

public class SaleItem {

    /**
     * Kept as text even though the validator expects an integer; it is the only field marked
     * required.
     */
    @SerializedName("sku")
    @Validate(required = true, type = FieldType.INTEGER)
    private String sku;

    @SerializedName("name")
    private String name;

    @SerializedName("sales_id")
    private String salesId;

    @SerializedName("bar_id")
    @Validate(type = FieldType.INTEGER)
    private String barId;

    @SerializedName("total")
    @Validate(type = FieldType.DOUBLE)
    private String total;

    @SerializedName("sale_date")
    private String saleDate;

    @SerializedName("price")
    @Validate(type = FieldType.DOUBLE)
    private String price;

    @SerializedName("sync")
    @Validate(type = FieldType.BOOLEAN)
    private boolean sync;

    @SerializedName("id_mytapp")
    private String idMytapp;

    @SerializedName("discount")
    @Validate(type = FieldType.DOUBLE)
    private Double discount;

    @SerializedName("sale_location")
    private String saleLocation;

    /**
     * Nested item of the same type under the "productsale" key, so Gson can read one level of
     * child sale data into it.
     */
    @SerializedName("productsale")
    private SaleItem productSale;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public String getBarId() {
        return barId;
    }

    public void setBarId(String barId) {
        this.barId = barId;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    // Subclasses hold the actual quantity field.
    public String getQuantityText() {
        return null;
    }

    public void setQuantityText(String quantityText) {
    }

    public String getSaleDate() {
        return saleDate;
    }

    public void setSaleDate(String saleDate) {
        this.saleDate = saleDate;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getIdMytapp() {
        return idMytapp;
    }

    public void setIdMytapp(String idMytapp) {
        this.idMytapp = idMytapp;
    }

    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public String getSaleLocation() {
        return saleLocation;
    }

    public void setSaleLocation(String saleLocation) {
        this.saleLocation = saleLocation;
    }

    public SaleItem getProductSale() {
        return productSale;
    }

    public void setProductSale(SaleItem productSale) {
        this.productSale = productSale;
    }

    /**
     * Copies the undiscounted values, including the sale location, and takes the product's total
     * as given. The discount field is left unchanged.
     */
    public SaleItem loadFromProduct(Product product) throws IntegrationException {
        this.setSalesId(product.getSalesId());
        this.setQuantityText(product.getQuantityText());
        this.setPrice(product.getPrice());
        this.setSaleLocation(product.getSaleLocation());
        this.setSku(product.getSku());
        this.setTotal(product.getTotal());
        this.setName(product.getName());

        if(!this.isValid()){
            // The message names the item by its name, falls back to the sku when the name is null,
            // and uses an empty string when both are null.
            throw new IntegrationException(String.format("Produto inválido %s para integração ITAP.", this.getName() == null ? (this.getSku() == null ? "" : this.getSku()) : this.getName()));
        }

        return this;
    }

    /**
     * Unlike loadFromProduct, this records the discount and does not copy the sale location.
     */
    public SaleItem loadFromProductDiscounted(Product product) throws IntegrationException {
        this.setSalesId(product.getSalesId());
        this.setQuantityText(product.getQuantityText());
        this.setPrice(product.getPrice());
        this.setSku(product.getSku());
        this.setName(product.getName());
        this.setDiscount(product.getDiscount());
        // The net total is the product total minus the discount, both done as decimals. For
        // example, total "10.00" and discount 2.5 give a value of 7.5, written with toPlainString
        // so no exponent appears.
        this.setTotal(FormatUtils.parseDecimalOrZero(product.getTotal()).subtract(FormatUtils.doubleToDecimalOrZero(product.getDiscount())).toPlainString());

        if(!this.isValid()){
            throw new IntegrationException(String.format("Produto inválido %s para integração ITAP.", this.getName() == null ? (this.getSku() == null ? "" : this.getSku()) : this.getName()));
        }

        return this;
    }

    /**
     * Writes this item onto the given product and returns the same instance. With resetLists, the
     * attribute, coupon, observation and additional lists are replaced by new empty lists.
     */
    public Product exportToProduct(Product product, boolean resetLists) {
        product.setQuantityText(this.getQuantityText());
        product.setTotal(this.getTotal());
        product.setPrice(this.getPrice());
        // The product code comes from salesId and falls back to idMytapp only when salesId is
        // null. For example, salesId null and idMytapp "77" give code "77".
        product.setCode(this.getSalesId() == null ? this.getIdMytapp() : this.getSalesId());
        product.setTax((ProductTax) null);
        product.setDiscount(this.getDiscount());

        if (resetLists) {
            product.setAttributes(new ArrayList<>());
            product.setConsumptionCoupons(new ArrayList<>());
            product.setObservations(new ArrayList<>());
            product.setTax((ProductTax) null);
            product.setAdditionals(new ArrayList<>());
        }

        try {
            // The sale date is parsed as an ISO UTC timestamp and reformatted. Any exception is
            // swallowed, so the product's existing sale date stays as it was.
            product.setSaleDate(FormatUtils.formatDateTime(FormatUtils.parseIsoSecondsUtc(this.getSaleDate())));
        } catch (Exception e){}

        // This only ever sets the invalid flag. A product that was already marked invalid stays
        // invalid even if isValid now passes.
        if(product.isInvalid() || !product.isValid()){
            product.setInvalid(true);
        }

        return product;
    }

    /**
     * A combo has no total copied from it. The total is rebuilt as price times quantity, so price
     * "4.50" with quantity "3" gives "13.50".
     */
    public SaleItem loadFromCombo(Combo combo) throws IntegrationException {
        this.setQuantityText(combo.getQuantityText());
        this.setPrice(combo.getPrice());
        this.setSku(combo.getSku());
        this.setTotal(FormatUtils.parseDecimalOrZero(combo.getPrice()).multiply(FormatUtils.parseDecimalOrZero(combo.getQuantityText())).toPlainString());
        this.setName(combo.getName());

        if (!this.isValid()) {
            throw new IntegrationException(String.format("Combo inválido %s para integração ITAP.", this.getName() == null ? (this.getSku() == null ? "" : this.getSku()) : this.getName()));
        }

        return this;
    }

    public Combo exportToCombo(Combo combo) {
        combo.setQuantityText(this.getQuantityText());
        combo.setTotal(this.getTotal());
        combo.setPrice(this.getPrice());
        // Unlike exportToProduct, there is no fallback to idMytapp, so a null salesId gives a null
        // code.
        combo.setCode(this.getSalesId());
        combo.setDiscount(this.getDiscount());

        try {
            combo.setSaleDate(FormatUtils.formatDateTime(FormatUtils.parseIsoSecondsUtc(this.getSaleDate())));
        } catch (Exception e){}

        // Copies the product list into a new ArrayList; combo.getProducts() must not be null or
        // the constructor throws. The Product objects themselves are shared, so the loop below
        // changes the originals.
        combo.setProducts(new ArrayList<>(combo.getProducts()));

        combo.getProducts().forEach((Product product) -> {
            product.setAttributes(new ArrayList<>());
            product.setConsumptionCoupons(new ArrayList<>());
            product.setObservations(new ArrayList<>());
            product.setTax((ProductTax) null);
            product.setDiscount((Double) null);
            product.setAdditionals(new ArrayList<>());
            // Each child product's total is recomputed as price times quantity, ignoring its old
            // total and its now-cleared discount.
            product.setTotal(FormatUtils.parseDecimalOrZero(product.getPrice()).multiply(FormatUtils.parseDecimalOrZero(product.getQuantityText())).toPlainString());
        });

        if(combo.isInvalid() || !combo.isValid()){
            combo.setInvalid(true);
        }

        return combo;
    }

    /**
     * Package-private and returns true here, so the load methods throw only when an override
     * returns false.
     */
    boolean isValid() {
        return true;
    }

    /**
     * True only for a non-null, non-empty sku. A blank string such as " " still counts as having a
     * sku.
     */
    boolean hasSku() {
        return this.sku != null && !this.sku.isEmpty();
    }
}
