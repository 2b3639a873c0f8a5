package core.beerpass.model.sale;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.d.c.h.product.ProductTax;
import core.enums.FieldType;
import core.integration3.IntegrationException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * Represents a product sale record of the BeerPass integration.
 * <p>
 * Provides reading from and conversion to the internal domain models
 * (Product/Combo).
 * </p>
 */
public class SaleProduct {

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

	@SerializedName("discount")
	@Validate(type = FieldType.DOUBLE)
	private String discount;

	@SerializedName("sync")
	@Validate(type = FieldType.BOOLEAN)
	private boolean sync;

	@SerializedName("id_mytapp")
	private String idMytapp;

	@SerializedName("sale_location")
	private String saleLocation;

	@SerializedName("productsale")
	private SaleProduct productSale;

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

	public String getQuantity() {
		return null;
	}

	public void setQuantity(String quantity) {
	}

	public String getSaleDate() {
		return saleDate;
	}

	public void setSaleDate(String saleDate) {
		this.saleDate = saleDate;
	}

	public String getUnitPrice() {
		return price;
	}

	public void setUnitPrice(String price) {
		this.price = price;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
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

	public String getSaleLocation() {
		return saleLocation;
	}

	public void setSaleLocation(String saleLocation) {
		this.saleLocation = saleLocation;
	}

	public SaleProduct getProductSale() {
		return productSale;
	}

	public void setProductSale(SaleProduct productSale) {
		this.productSale = productSale;
	}

	/**
	 * Reads sale product data from a {@link Product} instance into this model.
	 * <p>
	 * Validates the model after population and throws an
	 * {@link IntegrationException} when invalid.
	 * </p>
	 *
	 * @param product source product
	 * @return this model populated with product data
	 * @throws IntegrationException when product data is invalid for integration
	 */
	public SaleProduct readProduct(Product product) throws IntegrationException {
		setSalesId(product.getSalesId());
		setQuantity(product.getQuantity());
		setUnitPrice(product.getUnitPrice());
		setSaleLocation(product.getSaleLocation());
		setSku(product.getSku());
		setTotal(product.getTotal());
		setName(product.getName());
		setDiscount(FormatUtils.formatDoubleText(product.getDiscount()));

		if (!this.isValid()) {
			throw new IntegrationException(String.format("Produto inválido %s para integração BEERPASS.",
					getName() == null ? (getSku() == null ? "" : getSku()) : getName()));
		}

		return this;
	}

	/**
	 * Reads product fields from a {@link Product} instance.
	 * <p>
	 * Same as {@link #readProduct(Product)} but does not read the sale location.
	 * </p>
	 *
	 * @param product source product
	 * @return this model populated with product data
	 * @throws IntegrationException when product data is invalid for integration
	 */
	public SaleProduct readProductLite(Product product) throws IntegrationException {
		setSalesId(product.getSalesId());
		setQuantity(product.getQuantity());
		setUnitPrice(product.getUnitPrice());
		setSku(product.getSku());
		setTotal(product.getTotal());
		setName(product.getName());
		setDiscount(FormatUtils.formatDoubleText(product.getDiscount()));

		if (!this.isValid()) {
			throw new IntegrationException(String.format("Produto inválido %s para integração BEERPASS.",
					getName() == null ? (getSku() == null ? "" : getSku()) : getName()));
		}

		return this;
	}

	/**
	 * Applies this sale data to a target {@link Product} instance.
	 * <p>
	 * When quantity times unit price differs from the total by more than 0.30,
	 * the unit price is recalculated from the total. When {@code clear} is true
	 * it removes nested lists (attributes, observations, consumption coupons,
	 * additionals) from the target product.
	 * </p>
	 *
	 * @param product target product
	 * @param clear if true, removes child collections from target product
	 * @return updated target product instance
	 */
	public Product applyToCart(Product product, boolean clear) {
		BigDecimal total = FormatUtils.parseDecimalOrZero(this.getTotal());
		BigDecimal qty = FormatUtils.parseDecimalOrZero(this.getQuantity());
		BigDecimal unitPrice = FormatUtils.parseDecimalOrZero(this.getUnitPrice());

		BigDecimal willBeAbsorbedByBeerpass = BigDecimal.ZERO;
		{
			BigDecimal priceFull = qty.multiply(unitPrice);
			BigDecimal diff = priceFull.subtract(total);
			BigDecimal epsilon = BigDecimal.valueOf(0.30);
			if (!FormatUtils.isZeroDecimal(diff)) {
				if (diff.abs().compareTo(epsilon) <= 0)
					; // small differences are left as they are
				else
					willBeAbsorbedByBeerpass = willBeAbsorbedByBeerpass.add(diff);
			}
		}

		if (!FormatUtils.isZeroDecimal(willBeAbsorbedByBeerpass)) {
			// recalculate the unit price so that it matches the total
			unitPrice = divideToMatch(qty, total);
		}
		product.setQuantity(qty.toPlainString());
		product.setTotal(FormatUtils.roundToCents(total).toPlainString());
		product.setUnitPrice(FormatUtils.roundToCents(unitPrice).toPlainString());
		product.setIdentifier(this.getSalesId() == null ? this.getIdMytapp() : this.getSalesId());
		product.setTax((ProductTax) null);
		if (clear) {
			product.setAttributes(new ArrayList());
			product.setConsumptionCoupons(new ArrayList());
			product.setObservations(new ArrayList());
			product.setAdditionals(new ArrayList());
		}
		try {
			product.setSaleDate(FormatUtils.formatDateTime(FormatUtils.parseIsoSecondsUtc(this.getSaleDate())));
		} catch (Exception e) {

		}
		if (product.isInvalid() || !product.isValid())
			product.setInvalid(true);
		return product;
	}

	/**
	 * Divides the price by the quantity trying every rounding mode until the
	 * result times the quantity equals the price (or falls back to a floor-based
	 * division).
	 *
	 * @param qty quantity operand
	 * @param price total/price operand
	 * @return resulted price as decimal (never null), zero when either operand is zero
	 */
	private BigDecimal divideToMatch(BigDecimal qty, BigDecimal price) {
		if (FormatUtils.isZeroDecimal(qty) || FormatUtils.isZeroDecimal(price)) {
			return BigDecimal.ZERO;
		}

		BigDecimal result;

		for (RoundingMode mode : RoundingMode.values()) {
			try {
				BigDecimal divided = price.divide(qty, 2, mode);
				BigDecimal reMultiplied = divided.multiply(qty).setScale(2, RoundingMode.HALF_UP);
				if (FormatUtils.isEqualDecimal(reMultiplied, price)) {
					result = divided;
					return result;
				}
			} catch (Exception e) {
			}
		}

		// if nothing matches exactly, fall back to FLOOR
		result = price.divide(qty, 2, RoundingMode.FLOOR);

		return result;
	}

	/**
	 * Reads combo sale data from a {@link Combo} instance.
	 *
	 * @param combo source combo
	 * @return this model populated with combo data
	 * @throws IntegrationException when combo data is invalid for integration
	 */
	public SaleProduct readCombo(Combo combo) throws IntegrationException {
		setQuantity(combo.getQuantity());
		setUnitPrice(combo.getUnitPrice());
		setSku(combo.getSku());
		setTotal(combo.getTotal());
		setName(combo.getName());

		if (!this.isValid()) {
			throw new IntegrationException(String.format("Combo inválido %s para integração BEERPASS.",
					getName() == null ? (getSku() == null ? "" : getSku()) : getName()));
		}

		return this;
	}

	public Combo applyToCombo(Combo combo) {
		BigDecimal total = FormatUtils.parseDecimalOrZero(this.getTotal());
		BigDecimal qty = FormatUtils.parseDecimalOrZero(this.getQuantity());
		BigDecimal unitPrice = FormatUtils.parseDecimalOrZero(this.getUnitPrice());

		BigDecimal willBeAbsorbedByBeerpass = BigDecimal.ZERO;
		{
			BigDecimal priceFull = qty.multiply(unitPrice);
			BigDecimal diff = priceFull.subtract(total);
			BigDecimal epsilon = BigDecimal.valueOf(0.30);
			if (!FormatUtils.isZeroDecimal(diff)) {
				if (diff.abs().compareTo(epsilon) < 1) {
					// small differences are absorbed: the total goes back to the full price
					willBeAbsorbedByBeerpass = willBeAbsorbedByBeerpass.add(diff);
				} else
					;// large differences are left as they are
			}
		}

		if (!FormatUtils.isZeroDecimal(willBeAbsorbedByBeerpass)) {
			total = total.add(willBeAbsorbedByBeerpass); // add the difference back to the total
			unitPrice = divideToMatch(qty, total);
		}
		combo.setQuantity(qty.toPlainString());
		combo.setTotal(FormatUtils.roundToCents(total).toPlainString());
		combo.setUnitPrice(FormatUtils.roundToCents(unitPrice).toPlainString());
		combo.setIdentifier(this.getSalesId());
		combo.setProducts(new ArrayList(combo.getProducts()));
		try {
			combo.setSaleDate(FormatUtils.formatDateTime(FormatUtils.parseIsoSecondsUtc(this.getSaleDate())));
		} catch (Exception e) {

		}
		combo.getProducts().forEach((it) -> {
			it.setAttributes(new ArrayList());
			it.setConsumptionCoupons(new ArrayList());
			it.setObservations(new ArrayList());
			it.setTax((ProductTax) null);
			it.setDiscountValue((Double) null);
			it.setAdditionals(new ArrayList());
			it.setTotal(FormatUtils.parseDecimalOrZero(it.getUnitPrice())
					.multiply(FormatUtils.parseDecimalOrZero(it.getQuantity())).toPlainString());
		});
		if (combo.isInvalid() || !combo.isValid())
			combo.setInvalid(true);
		return combo;
	}

	/**
	 * Validates the model for integration usage.
	 * <p>
	 * The base implementation accepts every model; subclasses override this
	 * method to apply their checks.
	 * </p>
	 *
	 * @return {@code true} when the model is valid.
	 */
	boolean isValid() {
		return true;
	}

	/**
	 * Checks whether a usable SKU is present.
	 *
	 * @return {@code true} when SKU is not null and not empty.
	 */
	boolean hasSku() {
		return sku != null && !sku.isEmpty();
	}
}
