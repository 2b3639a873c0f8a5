/*
 * MyTapp sale operation that converts between local orders and the integration payload. On the way
 * out, fromOrderDetailed and fromCartWithItems fill the document, RFID, total, noSync flag and
 * product list from an invoice Sale or an OrderSheet; the OrderSheet path can also add a tip line.
 * On the way in, buildRequest turns the received products and beers into an invoice Sale with a
 * resolved customer, payments, products and combos. adjustRequest and adjustResponse then write
 * the integration's per-item sale ids onto products or combos with a matching SKU. The item lists
 * are created by their getters, so reads through the getters never see null.
 */
package core.mytapp.sale;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.system.JsonUtils;
import app.validation.annotation.Validate;
import core.invoice.model.Combo;
import core.invoice.model.Payment;
import core.invoice.model.Product;
import core.order.OrderSheet;
import core.data.mongo.AppSessionDao;
import core.data.mongo.ComboRepository;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.ProductDao;
import core.data.repository.customer.CustomerRepository;
import core.enums.FieldType;
import core.integration3.IntegrationException;
import core.integration3.tap.TapOperation;
import core.mytapp.sale2.QuantitySaleItem;
import core.mytapp.sale2.SaleItem;
import core.mytapp.sale2.VolumeSaleItem;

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

    @SerializedName("credit")
    private Double credit;

    @SerializedName("total")
    @Validate(type = FieldType.DOUBLE)
    private Double total;

    @SerializedName("totalConsumed")
    @Validate(type = FieldType.DOUBLE)
    private Double totalConsumed;

    /**
     * Set to the inverse of the source's automatic-tap confirmation flag by both outbound
     * builders.
     */
    @SerializedName("nosync")
    private Boolean noSync;

    /**
     * Volume items under "beer" and quantity items under "products" are both consumed by
     * buildRequest and checked by isValid.
     */
    @SerializedName("beer")
    private List<VolumeSaleItem> beers;

    @SerializedName("products")
    private List<QuantitySaleItem> products;

    /**
     * Carries the integration's per-item sale ids that adjustRequest and adjustResponse match to
     * local items by SKU.
     */
    @SerializedName("saleProducts")
    private List<SaleItem> saleProducts;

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

    public List<VolumeSaleItem> getBeers() {
        // Creating the list on first read lets the builders append to it directly.
        if (beers == null) {
            setBeers(new ArrayList<>());
        }
        return beers;
    }

    public void setBeers(List<VolumeSaleItem> beers) {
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

    /**
     * Delegates to fromOrderDetailed with remove set and cancelingOrder cleared.
     */
    public Sale fromOrder(core.invoice.model.Sale source, Customer customer, boolean productsTooltips) throws IntegrationException {
        return fromOrderDetailed(source, customer, true, false, productsTooltips);
    }

    @Override
    public Sale processResponse(OrderSheet source, Customer customer) throws IntegrationException {
        return fromCartWithItems(source, customer, true);
    }

    public Sale fromOrderDetailed(core.invoice.model.Sale source, Customer customer, boolean remove, boolean cancelingOrder, boolean productsTooltips) throws IntegrationException {
        setNoSync(!source.isConfirmAutomaticTap());
        if (customer != null) {
            setDocument(customer.getSubtitle());
            setRfid(customer.getDeviceId());
        }
        // The total is parsed from text, so a non-numeric value throws NumberFormatException out
        // of this method.
        if (source.getTotalValueText() != null) {
            setTotal(Double.parseDouble(source.getTotalValueText()));
        }
        // The invoice Sale splits its own items, taking the remove and cancelingOrder flags, and
        // each item becomes a QuantitySaleItem. Repeated calls append to the existing products
        // list instead of replacing it.
        List<Product> products = source.splitItemsComputed(true, remove, cancelingOrder);
        for (Product product : products) {
            getProducts().add((QuantitySaleItem) new QuantitySaleItem().populateFromProductWithExtras(product, productsTooltips));
        }
        return this;
    }

    public Sale fromCartWithItems(OrderSheet source, Customer customer, boolean productsTooltips) throws IntegrationException {
        setNoSync(!source.isConfirmAutomaticTap());
        if (customer != null) {
            setDocument(customer.getSubtitle());
            setRfid(customer.getDeviceId());
        }
        if (source.getTotalAmount() != null) {
            setTotal(source.getTotalAmount().doubleValue());
        }
        List<Product> products = source.computeProducts(true, productsTooltips);
        // The tap info JSON is created when missing, so the "products" lookup below has an object
        // to read.
        if (FormatUtils.isNull(source.getSourceTapInfo())) {
            source.setSourceTapInfo(new JsonObject());
        }
        JsonArray tapProducts = JsonUtils.getJsonArray(source.getSourceTapInfo(), "products");
        // When the tap info has no "products" array, a tip line is added. This happens only if the
        // session's percent tax is non-zero and an active "GORJ" product exists.
        if (FormatUtils.isNull(tapProducts)) {
            AppSessionDao appSessionDao = new AppSessionDao();
            BigDecimal commissionPercent = FormatUtils.doubleToDecimalOrZero(appSessionDao.getSettingsFlags().getPercentTax());

            if (!FormatUtils.isZeroDecimal(commissionPercent)) {
                ProductDao productDao = new ProductDao();
                Product product = productDao.findActiveByCode("GORJ");
                if (!FormatUtils.isNull(product)) {

                    // The tip is total paid times percent times 0.01, e.g. 200 paid at a 10
                    // percent setting gives a tip of 20.
                    BigDecimal tipValue = source.getTotalPaid().multiply(commissionPercent.multiply(new BigDecimal("0.01")));

                    // The looked-up product is reset to a single-unit line with a fresh UUID and
                    // no tax, discount, attributes, coupons, observations or additionals, so it
                    // carries only the tip amount.
                    product.setUniqueId(FormatUtils.randomUuid());
                    product.setAmount(BigDecimal.ONE.toPlainString());
                    product.setPrice(tipValue.toPlainString());
                    product.setTotalValue(tipValue.toPlainString());
                    product.setProductTax(null);
                    product.setDiscount(null);
                    product.setAttributes(new ArrayList<>());
                    product.setConsumptionCoupons(new ArrayList<>());
                    product.setObservations(new ArrayList<>());
                    product.setAdditionals(new ArrayList<>());

                    if (FormatUtils.isNull(source.getSourceTapInfo())) {
                        source.setSourceTapInfo(new JsonObject());
                    }

                    // The tip product is saved as the tap info's "products" array, so a later call
                    // on the same OrderSheet takes the other branch and does not add a second tip.
                    JsonArray array = new JsonArray();
                    array.add(FormatUtils.parseJsonObject(product.toJsonString()));
                    source.getSourceTapInfo().add("products", array);

                    products.add(product);
                }
            }
        } else {
            // Stored tap products are added back only for a canceled order; otherwise the list
            // from computeProducts is used alone.
            if (source.isCanceled()) {
                tapProducts.forEach(jsonElement -> products.add((Product) new Product().fromJson2(jsonElement.toString())));
            }
        }
        // This path uses populateFromProduct, not the extras variant used in fromOrderDetailed.
        for (Product product : products) {
            getProducts().add((QuantitySaleItem) new QuantitySaleItem().populateFromProduct(product));
        }
        return this;
    }

    @Override
    public core.invoice.model.Sale adjustRequest(core.invoice.model.Sale source) {
        // Credit received from the integration replaces the invoice customer's credit text; a null
        // credit leaves it unchanged.
        if (!FormatUtils.isNull(source.getCustomer()) && !FormatUtils.isNull(getCredit())) {
            source.getCustomer().setCreditText(FormatUtils.doubleToDecimalOrZero(getCredit()).toPlainString());
        }

        // Each item with a SKU claims the first product with the same code that has no integration
        // sale id yet, and falls back to a combo by the same rule. Because claimed entries are
        // skipped, two items with one SKU go to two different products. Items without a SKU are
        // ignored, and unmatched items change nothing.
        for (SaleItem saleProduct : getSaleProducts()) {

            if (saleProduct.getSku() == null) {
                continue;
            }

            boolean find = false;
            for (Product product : source.getProducts()) {
                if (saleProduct.getSku().equals(product.getCode()) && product.getIntegrationSaleProductId() == null) {
                    product.setIntegrationSaleProductId(saleProduct.getSalesId());
                    find = true;
                    break;
                }
            }

            if (!find) {
                for (Combo combo : source.getCombos()) {
                    if (saleProduct.getSku().equals(combo.getCode()) && combo.getIntegrationSaleProductId() == null) {
                        combo.setIntegrationSaleProductId(saleProduct.getSalesId());
                        break;
                    }
                }
            }
        }

        return source;
    }

    @Override
    public OrderSheet adjustResponse(OrderSheet orderSheet) {
        // Same SKU matching as adjustRequest, applied to the OrderSheet's products and combos.
        for (SaleItem saleProduct : getSaleProducts()) {

            if (saleProduct.getSku() == null) {
                continue;
            }

            boolean find = false;
            for (Product product : orderSheet.getProducts()) {
                if (saleProduct.getSku().equals(product.getCode()) && product.getIntegrationSaleProductId() == null) {
                    product.setIntegrationSaleProductId(saleProduct.getSalesId());
                    find = true;
                    break;
                }
            }

            if (!find) {
                for (Combo combo : orderSheet.getCombos()) {
                    if (saleProduct.getSku().equals(combo.getCode()) && combo.getIntegrationSaleProductId() == null) {
                        combo.setIntegrationSaleProductId(saleProduct.getSalesId());
                        break;
                    }
                }
            }
        }

        return orderSheet;
    }

    @Override
    public core.invoice.model.Sale buildRequest(CustomerRepository customerRepository,
                                                     ProductDao productRepository, ComboRepository comboRepository) {

        // Load/Fill the customer
        core.data.model.customer.Customer pCustomer = customerRepository.findByIntegrationOrDocument("MYTAPP", getPersonId(), getDocument());
        // The customer is looked up by MyTapp person id or document. When none is found, a new one
        // is built from the sale's document, RFID, credit and name, with a random key and the
        // update flag set. A found customer only gets its credit refreshed.
        if (pCustomer == null) {
            pCustomer = new core.data.model.customer.Customer();
            pCustomer.setDocument(getDocument());
            pCustomer.setDeviceId(getRfid());
            pCustomer.setCredit(getCredit());
            pCustomer.setSource("MYTAPP");
            pCustomer.setName(getName());
            pCustomer.setKey(FormatUtils.randomUuid());
            pCustomer.setFlagUpdate(true);
        } else {
            pCustomer.setCredit(getCredit());
        }

        // The result is a new invoice Sale marked as a sale, carrying the customer converted by
        // toInvoiceCustomer.
        core.invoice.model.Sale sale = new core.invoice.model.Sale();
        sale.setCustomer(toInvoiceCustomer(pCustomer));
        sale.setSale(true);

        // Append products & beers
        List<SaleItem> allItems = new ArrayList<>();
        // Products are added before beers, so items are processed in that order.
        allItems.addAll(getProducts());
        allItems.addAll(getBeers());

        CustomerServiceDao customerServiceRepository = new CustomerServiceDao();

        for (SaleItem saleProduct : allItems) {

            // Each item may contribute a payment; an item whose toSaleRecord returns null adds
            // none.
            Payment paymentProduct = saleProduct.toSaleRecord();
            if (!FormatUtils.isNull(paymentProduct)) {
                sale.getPayments().add(paymentProduct);
            }

            final boolean newProduct;
            Product product = null;

            // Items are resolved in this order: product by the item's sale location, product by
            // SKU, combo by sale location, combo by SKU, and finally a placeholder product.
            // newProduct and newCombo are true when the match did not come from the sale-location
            // lookup.
            if (!FormatUtils.isEmptyText(saleProduct.getSaleLocation())) {
                product = customerServiceRepository.findProductByOfflineId(saleProduct.getSaleLocation());
            }

            if (!FormatUtils.isNull(product)) {
                newProduct = false;
            } else {
                product = productRepository.findForEdit(saleProduct.getSku());
                newProduct = true;
            }

            if (product != null) {

                sale.getProducts().add(saleProduct.applyToOrder(product, newProduct));
            } else {

                Combo combo = null;
                if (!FormatUtils.isEmptyText(saleProduct.getSaleLocation())) {
                    combo = customerServiceRepository.findComboByOfflineId(saleProduct.getSaleLocation());
                }

                final boolean newCombo;
                if (!FormatUtils.isNull(combo)) {
                    newCombo = false;
                } else {
                    combo = comboRepository.findByLookupKey(saleProduct.getSku());
                    newCombo = true;
                }

                // A combo is used only when the item has a SKU; otherwise a placeholder product is
                // built.
                if (combo != null && saleProduct.getSku() != null) {

                    sale.getCombos().add(saleProduct.applyToCombo(combo));
                } else {
                    Product tmpProduct = new Product();
                    // The placeholder code is "MYTAPP" followed by the SKU, or by the sales id
                    // when there is no SKU, e.g. SKU 123 gives "MYTAPP123".
                    tmpProduct.setCode("MYTAPP" + (saleProduct.getSku() == null ? saleProduct.getSalesId() : saleProduct.getSku()));

                    // The description comes from the item's productSale name, with the item's
                    // product name as a fallback.
                    if (!FormatUtils.isNull(saleProduct.getProductSale())) {
                        tmpProduct.setDescription(saleProduct.getProductSale().getName());
                    }

                    if (FormatUtils.isEmptyText(tmpProduct.getName()) && !FormatUtils.isNull(saleProduct.getProduct())) {
                        tmpProduct.setDescription(saleProduct.getProduct().getName());
                    }

                    // The placeholder is marked as a new item and applied with newCombo, which is
                    // true when no combo was found by sale location.
                    tmpProduct.setNewItem(true);
                    sale.getProducts().add(saleProduct.applyToOrder(tmpProduct, newCombo));
                }
            }
        }

        return sale;
    }

    /**
     * Copies identity and contact fields from the customer entity but takes credit from this sale,
     * both as a number and as text. The copy is marked pending sync when the entity is pending, or
     * when the entity or the copy fails validation.
     */
    core.invoice.model.Customer toInvoiceCustomer(core.data.model.customer.Customer customer) {
        core.invoice.model.Customer c = new core.invoice.model.Customer();
        c.setKey(customer.getKey());
        c.setName(customer.getName());
        c.setCnpj(customer.getCnpj());
        c.setDocument(customer.getDocument());
        c.setCpf(customer.getCpf());
        c.setEmail(customer.getEmail());
        c.setDeviceId(customer.getDeviceId());
        c.setCredit(getCredit());
        c.setCreditText(getCredit() == null ? null : getCredit().toString());
        c.setCep(customer.getCep());

        if (customer.isPendingSync() || !customer.isValid() || !c.isValid()) {
            c.setPendingSync(true);
        }
        return c;
    }

    @Override
    public boolean isValid() {
        // A sale is valid only with an RFID or a document, at least one product or beer, and every
        // item passing its own validation. An empty list of one kind is accepted when the other
        // kind has items.
        if (((rfid == null || rfid.isEmpty()) && (document == null || document.isEmpty()))) {
            return false;
        }
        if (getProducts().size() == 0 && getBeers().size() == 0) {
            return false;
        }

        for (VolumeSaleItem beer : getBeers()) {
            if (!beer.isValid()) {
                return false;
            }
        }

        for (QuantitySaleItem product : getProducts()) {
            if (!product.isValid()) {
                return false;
            }
        }

        return true;
    }


}
