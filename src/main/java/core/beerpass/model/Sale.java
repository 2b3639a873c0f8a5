/*
 * Carries a tap sale in both directions. Outbound, fromSale and fromOrder, reached through
 * processRequest and processResponse, fill the customer identity, totals and products from an
 * invoice sale or order sheet, and fromOrder may append a percentage-based product to the order.
 * Inbound, buildRequest turns the received products and beer into an invoice sale with a resolved
 * customer, and adjustRequest and adjustResponse copy the integration's sales ids back onto
 * matching products or combos by SKU. The list getters create empty lists on first access, so
 * callers and isValid never see null lists.
 */
package core.beerpass.model;

import app.system.FormatUtils;
import app.system.JsonUtils;
import app.validation.annotation.Validate;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import core.beerpass.model.sale.MillilitreSaleProduct;
import core.beerpass.model.sale.QuantitySaleProduct;
import core.beerpass.model.sale.SaleProduct;
import core.data.mongo.AppSessionDao;
import core.data.mongo.ComboRepository;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.ProductDao;
import core.data.repository.customer.CustomerRepository;
import core.d.c.h.product.ProductTax;
import core.enums.FieldType;
import core.integration3.IntegrationException;
import core.integration3.tap.TapOperation;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.order.OrderSheet;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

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
    /**
     * buildRequest and toInvoiceCustomer use this as the customer's credit, replacing any stored
     * value.
     */
    @SerializedName("credit")
    private Double credit;
    @SerializedName("total")
    @Validate(type = FieldType.DOUBLE)
    private Double total;
    @SerializedName("totalConsumed")
    @Validate(type = FieldType.DOUBLE)
    private Double totalConsumed;
    @SerializedName("discount")
    @Validate(type = FieldType.DOUBLE)
    private Double discount;
    /**
     * Set to the inverse of the source's automatic tap confirmation.
     */
    @SerializedName("nosync")
    private Boolean nosync;
    @SerializedName("beer")
    private List<MillilitreSaleProduct> beer;
    @SerializedName("products")
    private List<QuantitySaleProduct> products;
    /**
     * Read by adjustRequest and adjustResponse to copy sales ids; buildRequest uses products and
     * beer instead.
     */
    @SerializedName("saleProducts")
    private List<SaleProduct> saleProducts;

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

    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public Boolean getNosync() {
        return nosync;
    }

    public void setNosync(Boolean nosync) {
        this.nosync = nosync;
    }

    public List<MillilitreSaleProduct> getBeer() {
        if (beer == null) {
            setBeer(new ArrayList<>());
        }
        return beer;
    }

    public void setBeer(List<MillilitreSaleProduct> beer) {
        this.beer = beer;
    }

    public List<QuantitySaleProduct> getProducts() {
        if (products == null) {
            setProducts(new ArrayList<>());
        }
        return products;
    }

    public void setProducts(List<QuantitySaleProduct> products) {
        this.products = products;
    }

    public List<SaleProduct> getSaleProducts() {
        if (saleProducts == null) {
            setSaleProducts(new ArrayList<>());
        }
        return saleProducts;
    }

    public void setSaleProducts(List<SaleProduct> saleProducts) {
        this.saleProducts = saleProducts;
    }

    /**
     * Appends the other sale's beer, sale products and products to this sale's lists. The element
     * objects are shared, and totals and identity fields are left unchanged.
     */
    public void merge(Sale clone) {
        getBeer().addAll(clone.getBeer());
        getSaleProducts().addAll(clone.getSaleProducts());
        getProducts().addAll(clone.getProducts());
    }

    @Override
    public Sale processRequest(core.invoice.model.Sale sale, Customer customer) throws IntegrationException {
        return fromSale(sale, customer, true);
    }

    @Override
    public Sale processResponse(OrderSheet order, Customer customer) throws IntegrationException {
        return fromOrder(order, customer, true);
    }

    /**
     * Fills this sale from an invoice sale and returns this. A null customer leaves document and
     * device id untouched. Total and discount are parsed with Double.parseDouble, so non-numeric
     * text throws NumberFormatException. Items come from splitItems with its second argument set
     * to the negation of includeCombos.
     */
    public Sale fromSale(core.invoice.model.Sale sale, Customer customer, boolean includeCombos) throws IntegrationException {
        setNosync(!sale.isConfirmAutomaticTap());
        if (customer != null) {
            setDocument(customer.getSubtitle());
            setRfid(customer.getDeviceId());
        }
        if (sale.getTotalValueText() != null) {
            setTotal(Double.parseDouble(sale.getTotalValueText()));
        }
        if (!FormatUtils.isEmptyText(sale.getDiscountText())) {
            setDiscount(Double.parseDouble(sale.getDiscountText()));
        }
        for (core.invoice.model.Product product : sale.splitItems(true, !includeCombos)) {
            getProducts().add((QuantitySaleProduct) new QuantitySaleProduct().readProductLite(product));
        }
        return this;
    }

    /**
     * Works like fromSale but reads an order sheet, taking the discount from the order's total
     * cost. The order's source tap info is created if missing and may be extended here, so this
     * method also changes the order.
     */
    public Sale fromOrder(OrderSheet order, Customer customer, boolean includeCombos) throws IntegrationException {
        setNosync(!order.isConfirmAutomaticTap());
        if (customer != null) {
            setDocument(customer.getSubtitle());
            setRfid(customer.getDeviceId());
        }
        if (order.getTotalAmount() != null) {
            setTotal(order.getTotalAmount().doubleValue());
        }
        if (!FormatUtils.isNull((Object) order.getTotalCost())) {
            setDiscount(order.getTotalCost().doubleValue());
        }
        List<Product> splitProducts = order.computeProducts(true, !includeCombos);
        if (FormatUtils.isNull(order.getSourceTapInfo())) {
            order.setSourceTapInfo(new JsonObject());
        }
        // The stored products array shows whether this order was already processed. When it is
        // absent, a GORJ product may be added and stored under it, so a later call finds the array
        // and does not add the product again.
        var products = JsonUtils.getJsonArray(order.getSourceTapInfo(), "products");
        if (FormatUtils.isNull(products)) {
            // Adds a tip product worth a percentage of the total paid
            var settings = new AppSessionDao().getSettingsFlags();
            var percentage = FormatUtils.doubleToDecimalOrZero(settings.getPercentTax());
            // Nothing is added when the configured percentage is zero or when no active product
            // has the code GORJ.
            if (!FormatUtils.isZeroDecimal(percentage)) {
                var gorjetaProduct = new ProductDao().findActiveByCode("GORJ");
                if (!FormatUtils.isNull(gorjetaProduct)) {
                    // The price is total paid times percentage times 0.01, so a total paid of 200
                    // with a percentage of 10 gives 20. The copy gets a fresh id and amount one,
                    // its tax and discount are set to null, and its list fields are emptied.
                    var newPrice = order.getTotalPaid().multiply(percentage.multiply(new BigDecimal("0.01")));
                    gorjetaProduct.setId(FormatUtils.randomUuid());
                    gorjetaProduct.setAmount(BigDecimal.ONE.toPlainString());
                    gorjetaProduct.setPrice(newPrice.toPlainString());
                    gorjetaProduct.setTotalValue(newPrice.toPlainString());
                    gorjetaProduct.setTax((ProductTax) null);
                    gorjetaProduct.setDiscount((Double) null);
                    gorjetaProduct.setAttributes(new ArrayList<>());
                    gorjetaProduct.setConsumptionCoupons(new ArrayList<>());
                    gorjetaProduct.setObservations(new ArrayList<>());
                    gorjetaProduct.setAdditionals(new ArrayList<>());
                    if (FormatUtils.isNull(order.getSourceTapInfo())) {
                        order.setSourceTapInfo(new JsonObject());
                    }
                    var productsArray = new JsonArray();
                    // The product is stored in the order and also appended to the products handled
                    // by this call.
                    productsArray.add(FormatUtils.parseJsonObject(gorjetaProduct.toJsonString()));
                    order.getSourceTapInfo().add("products", productsArray);
                    splitProducts.add(gorjetaProduct);
                }
            }
        } else {
            // Load other products
            if (order.isCanceled()) {
                // Stored products are read back only for canceled orders; for other orders an
                // existing array adds nothing.
                products.forEach(jsonElement -> splitProducts.add((Product) new Product().fromJson2(jsonElement.toString())));
            }
        }

        // Each product here goes through readProduct, while fromSale uses readProductLite.
        for (core.invoice.model.Product product : splitProducts) {
            getProducts().add((QuantitySaleProduct) new QuantitySaleProduct().readProduct(product));
        }
        return this;
    }


    /**
     * For each returned sale product with a SKU, sets its sales id on the first invoice product
     * that has that SKU and no integration sale-product id. Only when no product matches does it
     * try the combos in the same way. Sale products without a SKU are skipped, and the given sale
     * is modified and returned.
     */
    @Override
    public core.invoice.model.Sale adjustRequest(core.invoice.model.Sale sale) {
        for (SaleProduct beerSaleProduct : getSaleProducts()) {
            if (beerSaleProduct.getSku() == null) {
                continue;
            }
            boolean isProduct = false;
            for (core.invoice.model.Product product : sale.getProducts()) {
                if (beerSaleProduct.getSku().equals(product.getSku()) && product.getIntegrationSaleProductId() == null) {
                    product.setSalesId(beerSaleProduct.getSalesId());
                    isProduct = true;
                    break;
                }
            }
            if (!isProduct) {
                for (core.invoice.model.Combo combo : sale.getCombos()) {
                    if (beerSaleProduct.getSku().equals(combo.getSku()) && combo.getIntegrationSaleProductId() == null) {
                        combo.setSalesId(beerSaleProduct.getSalesId());
                        break;
                    }
                }
            }
        }
        return sale;
    }


    /**
     * Uses the same matching as adjustRequest, applied to the order sheet's products and combos.
     */
    @Override
    public OrderSheet adjustResponse(OrderSheet order) {
        for (SaleProduct beerSaleProduct : getSaleProducts()) {
            if (beerSaleProduct.getSku() == null) {
                continue;
            }
            boolean isProduct = false;
            for (Product product : order.getProducts()) {
                if (beerSaleProduct.getSku().equals(product.getSku()) && product.getIntegrationSaleProductId() == null) {
                    product.setSalesId(beerSaleProduct.getSalesId());
                    isProduct = true;
                    break;
                }
            }
            if (!isProduct) {
                for (Combo combo : order.getCombos()) {
                    if (beerSaleProduct.getSku().equals(combo.getSku()) && combo.getIntegrationSaleProductId() == null) {
                        combo.setSalesId(beerSaleProduct.getSalesId());
                        break;
                    }
                }
            }
        }
        return order;
    }

    /**
     * Resolves the customer by integration person id or document. When none is found, a new record
     * is built from this sale and flagged for update; otherwise only its credit is replaced with
     * this sale's credit. Each entry of products, followed by each entry of beer, is then resolved
     * into the cart.
     */
    @Override
    public core.invoice.model.Sale buildRequest(CustomerRepository customerRepository, ProductDao productDao, ComboRepository comboRepository) {
        var customer = customerRepository.findByIntegrationOrDocument("BEERPASS", getPersonId(), getDocument());
        if (customer == null) {
            customer = new core.data.model.customer.Customer();
            customer.setDocument(getDocument());
            customer.setDeviceId(getRfid());
            customer.setCredit(getCredit());
            customer.setSource("BEERPASS");
            customer.setName(getName());
            customer.setUniqueId(FormatUtils.randomUuid());
            customer.setFlagUpdate(true);
        } else {
            customer.setCredit(getCredit());
        }

        core.invoice.model.Sale sale = new core.invoice.model.Sale();
        sale.setCustomer(toInvoiceCustomer(customer));
        sale.setSale(true);
        var allProducts = new ArrayList<SaleProduct>();
        allProducts.addAll(getProducts());
        allProducts.addAll(getBeer());
        var serviceDao = new CustomerServiceDao();
        for (var beerSaleProduct : allProducts) {
            boolean newCreated = false;
            core.invoice.model.Product product = null;
            // A product is looked up first by the offline id held in the sale location, then by
            // SKU in the catalogue. newCreated is true only on the catalogue path and is passed to
            // applyToCart.
            if (!FormatUtils.isEmptyText(beerSaleProduct.getSaleLocation())) {
                product = serviceDao.findProductByOfflineId(beerSaleProduct.getSaleLocation());
            }
            if (FormatUtils.isNull(product)) {
                product = productDao.findForEdit(beerSaleProduct.getSku());
                newCreated = true;
            }
            if (product != null) {
                sale.getProducts().add(beerSaleProduct.applyToCart(product, newCreated));
            } else {
                // With no product found, the same two-step lookup runs for a combo, with
                // newCreated reset first.
                core.invoice.model.Combo combo = null;
                if (!FormatUtils.isEmptyText(beerSaleProduct.getSaleLocation())) {
                    combo = serviceDao.findComboByOfflineId(beerSaleProduct.getSaleLocation());
                }
                newCreated = false;
                if (FormatUtils.isNull(combo)) {
                    combo = comboRepository.findByLookupKey(beerSaleProduct.getSku());
                    newCreated = true;
                }
                // When no combo is found, or the SKU is null, a new available product is built.
                // Its code is the integration prefix followed by the SKU, or by the sales id when
                // the SKU is null, so a null SKU with sales id 42 gives the prefix plus 42.
                if (combo == null || beerSaleProduct.getSku() == null) {
                    product = new core.invoice.model.Product();
                    product.setCode("BEERPASS" + (beerSaleProduct.getSku() != null ? beerSaleProduct.getSku() : beerSaleProduct.getSalesId()));
                    if (beerSaleProduct.getProductSale() != null) {
                        product.setName(beerSaleProduct.getProductSale().getName());
                    }
                    product.setAvailable(true);
                    sale.getProducts().add(beerSaleProduct.applyToCart(product, newCreated));
                } else {
                    sale.getCombos().add(beerSaleProduct.applyToCombo(combo));
                }
            }
        }
        return sale;
    }

    /**
     * Copies identity fields from the stored record but takes credit and credit text from this
     * sale. The result is flagged for update when the record was flagged, or when the record or
     * the new customer fails validation; otherwise the flag keeps the new object's default.
     */
    core.invoice.model.Customer toInvoiceCustomer(core.data.model.customer.Customer customer) {
        core.invoice.model.Customer clone = new core.invoice.model.Customer();
        clone.setUniqueId(customer.getUniqueId());
        clone.setName(customer.getName());
        clone.setCnpj(customer.getCnpj());
        clone.setDocument(customer.getDocument());
        clone.setForeignDocument(customer.getForeignDocument());
        clone.setCpf(customer.getCpf());
        clone.setEmail(customer.getEmail());
        clone.setCredit(getCredit());
        clone.setCreditText(getCredit() == null ? null : getCredit().toString());
        clone.setSource(customer.getSource());
        if (customer.isFlagUpdate() || !customer.isValid() || !clone.isValid()) {
            clone.setFlagUpdate(true);
        }
        return clone;
    }

    /**
     * Requires a device id or a document, and at least one product or beer entry, each of which
     * must pass its own isValid. Calling it creates empty lists for null fields through the
     * getters.
     */
    @Override
    public boolean isValid() {
        if ((rfid == null || rfid.isEmpty()) && (document == null || document.isEmpty())) {
            return false;
        }
        if (getProducts().size() == 0 && getBeer().size() == 0) {
            return false;
        }
        for (MillilitreSaleProduct beerSaleProduct : getBeer()) {
            if (!beerSaleProduct.isValid()) {
                return false;
            }
        }
        for (QuantitySaleProduct quantitySaleProduct : getProducts()) {
            if (!quantitySaleProduct.isValid()) {
                return false;
            }
        }
        return true;
    }

}
