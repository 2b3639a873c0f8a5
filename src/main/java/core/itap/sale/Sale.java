/*
 * Represents a sale exchanged with ITAP and converts it both ways. processRequest and
 * processResponse fill the document, device, total and product lines from an invoice sale or an
 * order sheet; the order sheet path may also add a service fee line. buildRequest turns the
 * product and beer lines held here into an invoice sale, resolving each line to a product, a combo
 * or a generated product. adjustRequest and adjustResponse copy sales ids from saleProducts onto
 * matching products and combos by SKU.
 */
package core.itap.sale;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import app.validation.annotation.Validate;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.order.OrderSheet;
import core.data.mongo.AppSessionDao;
import core.data.mongo.ComboRepository;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.ProductDao;
import core.data.repository.customer.CustomerRepository;
import core.integration3.IntegrationException;
import core.integration3.itap.sale.item.MlSaleItem;
import core.integration3.itap.sale.item.QuantitySaleItem;
import core.integration3.itap.sale.item.SaleItem;
import core.integration3.tap.TapOperation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static app.system.FormatUtils.doubleToDecimalOrZero;
import static app.system.FormatUtils.isEmptyText;
import static app.system.FormatUtils.isNull;
import static app.system.FormatUtils.isZeroDecimal;
import static app.system.FormatUtils.parseJsonObject;
import static app.system.FormatUtils.randomUuid;
import static app.system.JsonUtils.getJsonArray;
import static core.enums.FieldType.DOUBLE;

@SuppressWarnings("unused")
public class Sale extends TapOperation<Sale, Customer> {

	@SerializedName("sale_id")
	private String saleId;

	@SerializedName("document")
	@Validate(required = true, minLength = 7, maxLength = 14)
	private String document;

	@SerializedName("person_id")
	private String personId;

	@SerializedName("name")
	private String name;

	@SerializedName("rfid")
	private String rfid;

	@SerializedName("credit")
	private Double credit;

	@SerializedName("total")
	@Validate(type = DOUBLE)
	private Double total;

	@SerializedName("totalConsumed")
	@Validate(type = DOUBLE)
	private Double totalConsumed;

	/**
	 * Set to the inverse of the source's automatic tap confirmation.
	 */
	@SerializedName("nosync")
	private Boolean noSync;

	/**
	 * Read together with products in buildRequest and isValid; saleProducts is read only by the
	 * two adjust methods.
	 */
	@SerializedName("beer")
	private List<MlSaleItem> beers;

	@SerializedName("products")
	private List<QuantitySaleItem> products;

	@SerializedName("saleProducts")
	private List<SaleItem> saleProducts;


	/* Getters and Setters */

	public String getSaleId() {
		return saleId;
	}

	public void setSaleId(String saleId) {
		this.saleId = saleId;
	}

	public String getDocument() {
		return document;
	}

	public void setDocument(String document) {
		this.document = document;
	}

	public String getPersonId() {
		return personId;
	}

	public void setPersonId(String personId) {
		this.personId = personId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRfid() {
		return rfid;
	}

	public void setRfid(String rfid) {
		this.rfid = rfid;
	}

	public Double getCredit() {
		return credit;
	}

	public void setCredit(Double credit) {
		this.credit = credit;
	}

	public Double getTotal() {
		return total;
	}

	public void setTotal(Double total) {
		this.total = total;
	}

	public Double getTotalConsumed() {
		return totalConsumed;
	}

	public void setTotalConsumed(Double totalConsumed) {
		this.totalConsumed = totalConsumed;
	}

	public Boolean getNoSync() {
		return noSync;
	}

	public void setNoSync(Boolean noSync) {
		this.noSync = noSync;
	}

	public List<MlSaleItem> getBeers() {
		// Creates the list on first read so callers can add without a null check; the two getters
		// below do the same.
		if (beers == null) {
			setBeers(new ArrayList<>());
		}
		return beers;
	}

	public void setBeers(List<MlSaleItem> beers) {
		this.beers = beers;
	}

	public List<QuantitySaleItem> getProducts() {
		if (products == null) {
			setProducts(new ArrayList<>());
		}
		return products;
	}

	public void setProducts(List<QuantitySaleItem> products) {
		this.products = products;
	}

	public List<SaleItem> getSaleProducts() {
		if (saleProducts == null) {
			setSaleProducts(new ArrayList<>());
		}
		return saleProducts;
	}

	public void setSaleProducts(List<SaleItem> saleProducts) {
		this.saleProducts = saleProducts;
	}


	/* Custom methods */

	@Override
	public Sale processRequest(core.invoice.model.Sale source, Customer target) throws IntegrationException {
		// Both entry points pass true for differentiateShortSkus.
		return fillFromOrder(source, target, true);
	}

	@Override
	public Sale processResponse(OrderSheet source, Customer target) throws IntegrationException {
		return fillFromCart(source, target, true);
	}

	public Sale fillFromOrder(core.invoice.model.Sale source, Customer target, boolean differentiateShortSkus) throws IntegrationException {
		// A null target leaves document and device unset; the total is parsed from text and stays
		// null when the source has none.
		setNoSync(!source.isConfirmAutomaticTap());
		if(target != null) {
			setDocument(target.getSubtitle());
			setRfid(target.getDeviceId());
		}
		if(source.getTotalValueText() != null) {
			setTotal(Double.parseDouble(source.getTotalValueText()));
		}
		for(var product : source.splitItems(true, differentiateShortSkus)) {
			getProducts().add((QuantitySaleItem) new QuantitySaleItem().loadFromProductDiscounted(product));
		}
		return this;
	}

	@SuppressWarnings("TypeMayBeWeakened")
	public Sale fillFromCart(OrderSheet source, Customer target, boolean differentiateShortSkus) throws IntegrationException {
		setNoSync(!source.isConfirmAutomaticTap());
		if(target != null) {
			setDocument(target.getSubtitle());
			setRfid(target.getDeviceId());
		}
		if(source.getTotalAmount() != null) {
			setTotal(source.getTotalAmount().doubleValue());
		}

		var products = source.computeProducts(true, differentiateShortSkus);

		// Ensures the source tap info exists before reading its "products" field.
		if(isNull(source.getSourceTapInfo())) {
			source.setSourceTapInfo(new JsonObject());
		}
		// The fee product is saved under this key below, so once it exists a later call on the
		// same sheet skips the fee branch.
		JsonArray sourceProducts = getJsonArray(source.getSourceTapInfo(), "products");
		if(isNull(sourceProducts)) {
			// No products recorded yet: adds the service fee product when a percentage is configured.
			BigDecimal serviceFeePercent = doubleToDecimalOrZero(new AppSessionDao().getSettingsFlags().getPercentTax());
			if(!isZeroDecimal(serviceFeePercent)) {
				var serviceFeeProduct = new ProductDao().findActiveByCode("GORJ");
				if(!isNull(serviceFeeProduct)) {
					// The fee is the total paid times the percent divided by 100: a total paid of
					// 200 with a 10 percent setting gives a unit and total value of 20 for one
					// unit.
					BigDecimal calculatedServiceFee = source.getTotalPaid().multiply(serviceFeePercent.multiply(new BigDecimal("0.01")));
					serviceFeeProduct.setUniqueId(randomUuid());
					serviceFeeProduct.setAmountText(BigDecimal.ONE.toPlainString());
					serviceFeeProduct.setUnitaryValueText(calculatedServiceFee.toPlainString());
					serviceFeeProduct.setTotalValueText(calculatedServiceFee.toPlainString());
					// Tax, discount and the attached lists are cleared so the fee line carries
					// only its computed value.
					serviceFeeProduct.setProductTax(null);
					serviceFeeProduct.setDiscount(null);
					serviceFeeProduct.setAttributes(new ArrayList<>());
					serviceFeeProduct.setConsumptionCoupons(new ArrayList<>());
					serviceFeeProduct.setObservations(new ArrayList<>());
					serviceFeeProduct.setAdditionals(new ArrayList<>());
					if(isNull(source.getSourceTapInfo())) {
						source.setSourceTapInfo(new JsonObject());
					}
					JsonArray products2 = new JsonArray();
					products2.add(parseJsonObject(serviceFeeProduct.toJsonString()));
					source.getSourceTapInfo().add("products", products2);
					// The fee is both saved in the tap info as JSON and appended to the lines
					// built now.
					products.add(serviceFeeProduct);
				}
			}
		} else if(source.isCanceled()) {
			// For a canceled sheet that already has recorded products, those stored products are
			// added again to the computed lines.
			sourceProducts.forEach(jsonElement -> {
				var sourceProduct = (Product) new Product().fromJson2(jsonElement.toString());
				products.add(sourceProduct);
			});
		}
		for(var product : (List<Product>) products) {
			this.getProducts().add((QuantitySaleItem) new QuantitySaleItem().loadFromProduct(product));
		}
		return this;
	}

	@Override
	public OrderSheet adjustResponse(OrderSheet target) {
		// Each line with a SKU is matched to the first product with that code whose bar id is
		// still null, otherwise to the first such combo. Filling the bar id stops reuse, so two
		// lines with the same SKU go to two different products in order. A line without a SKU, or
		// without a free match, changes nothing.
		for(var saleItem : getSaleProducts()) {
			if(saleItem.getSku() == null) {
				continue;
			}
			boolean isProduct = false;
			for(var product : target.getProducts()) {
				if(saleItem.getSku().equals(product.getCode()) && product.getBarId() == null) {
					product.setBarId(saleItem.getSalesId());
					isProduct = true;
					break;
				}
			}
			if(!isProduct) {
				for(var combo : target.getCombos()) {
					if(saleItem.getSku().equals(combo.getCode()) && combo.getBarId() == null) {
						combo.setBarId(saleItem.getSalesId());
						break;
					}
				}
			}
		}
		return target;
	}

	@Override
	public core.invoice.model.Sale adjustRequest(core.invoice.model.Sale target) {
		if(!isNull(target.getCustomer()) && !isNull(getCredit())) {
			// The credit returned by ITAP overwrites the customer's credit text before the lines
			// are matched as in adjustResponse.
			target.getCustomer().setCreditText(doubleToDecimalOrZero(getCredit()).toPlainString());
		}
		for(var saleItem : getSaleProducts()) {
			if(saleItem.getSku() == null) {
				continue;
			}
			boolean isProduct = false;
			for(var product : target.getProducts()) {
				if(saleItem.getSku().equals(product.getCode()) && product.getBarId() == null) {
					product.setBarId(saleItem.getSalesId());
					isProduct = true;
					break;
				}
			}
			if(!isProduct) {
				for(var combo : target.getCombos()) {
					if(saleItem.getSku().equals(combo.getCode()) && combo.getBarId() == null) {
						combo.setBarId(saleItem.getSalesId());
						break;
					}
				}
			}
		}
		return target;
	}

	@Override
	public core.invoice.model.Sale buildRequest(CustomerRepository customerRepository, ProductDao productDao, ComboRepository comboRepository) {
		// Looks up the customer by ITAP person id or by document; an unknown customer is built
		// from this sale's own fields, with a new id and the active flag set.
		var targetCustomer = customerRepository.findByIntegrationOrDocument("ITAP", getPersonId(), getDocument());
		if(targetCustomer == null) {
			targetCustomer = new core.data.model.customer.Customer();
			targetCustomer.setDocument(this.getDocument());
			targetCustomer.setRfid(this.getRfid());
			targetCustomer.setCredit(this.getCredit());
			targetCustomer.setSource("ITAP");
			targetCustomer.setName(getName());
			targetCustomer.setUniqueId(randomUuid());
			targetCustomer.setFlgActive(true);
		} else {
			// A known customer keeps its data but takes the credit from this sale.
			targetCustomer.setCredit(this.getCredit());
		}

		var target = new core.invoice.model.Sale();
		target.setCustomer(equalsJson(targetCustomer));
		target.setSale(true);

		var saleItems = new ArrayList<SaleItem>();
		saleItems.addAll(this.getProducts());
		saleItems.addAll(this.getBeers());

		var customerServiceDao = new CustomerServiceDao();
		Product newProduct;
		Combo newCombo;
		for(var saleItem : saleItems) {
			boolean fromSync = false;
			newProduct = null;
			// The sale location is tried first as an offline id; only when that finds nothing is
			// the SKU used, and fromSync is true whenever the SKU lookup ran.
			if(!isEmptyText(saleItem.getSaleLocation())) {
				newProduct = customerServiceDao.findProductByOfflineId(saleItem.getSaleLocation());
			}
			if(isNull(newProduct)) {
				newProduct = productDao.findForEdit(saleItem.getSku());
				fromSync = true;
			}
			if(newProduct != null) {
				target.getProducts().add(saleItem.exportToProduct(newProduct, fromSync));
				continue;
			}
			newCombo = null;
			if(!isEmptyText(saleItem.getSaleLocation())) {
				newCombo = customerServiceDao.findComboByOfflineId(saleItem.getSaleLocation());
			}
			fromSync = false;
			if(isNull(newCombo)) {
				newCombo = comboRepository.findByLookupKey(saleItem.getSku());
				fromSync = true;
			}
			// A combo is used only when the line has a SKU; otherwise, or when no combo is found,
			// the line falls through to a generated product.
			if((newCombo != null) && (saleItem.getSku() != null)) {
				target.getCombos().add(saleItem.exportToCombo(newCombo));
				continue;
			}
			newProduct = new Product();
			// The generated code prefixes ITAP to the SKU, or to the sales id when there is no
			// SKU: SKU 123 gives ITAP123. fromSync here keeps the value left by the combo lookup.
			newProduct.setCode("ITAP" + ((saleItem.getSku() == null)? saleItem.getSalesId() : saleItem.getSku()));
			if(saleItem.getProductSale() != null) {
				newProduct.setDescription(saleItem.getProductSale().getName());
			}
			newProduct.setAvailableForSale(true);
			target.getProducts().add(saleItem.exportToProduct(newProduct, fromSync));
		}
		return target;
	}

	/**
	 * Builds the invoice customer from the stored record but takes credit and credit text from
	 * this sale; the customer is flagged incomplete when either side fails validation.
	 */
	core.invoice.model.Customer equalsJson(core.data.model.customer.Customer source) {
		var target = new core.invoice.model.Customer();
		target.setUniqueId(source.getKey());
		target.setName(source.getName());
		target.setCpf(source.getCpf());
		target.setDocument(source.getDocument());
		target.setForeignDocument(source.getForeignDocument());
		target.setBirthdate(source.getBirthdate());
		target.setEmail(source.getEmail());
		target.setPhone(source.getPhone());
		target.setCredit(this.getCredit());
		target.setCreditText((this.getCredit() == null) ? null : this.getCredit().toString());
		if(source.isIncomplete() || !source.isValid() || !target.isValid()) {
			target.setIncomplete(true);
		}
		return target;
	}

	@Override
	public boolean isValid() {
		// A sale needs a device or a document, at least one product or beer line, and every such
		// line valid; saleProducts are not checked.
		if(((rfid == null) || rfid.isEmpty()) && ((document == null) || document.isEmpty())) {
			return false;
		}
		if(this.getProducts().isEmpty() && this.getBeers().isEmpty()) {
			return false;
		}
		for(var beerItem : getBeers()) {
			if(!beerItem.isValid()) {
				return false;
			}
		}
		for(var productItem : getProducts()) {
			if(!productItem.isValid()) {
				return false;
			}
		}
		return true;
	}

}
