/*
 * Maps one sale line between the external sale JSON, read through Gson, and the invoice model. The
 * populateFrom methods copy a Product or Combo into this item and throw IntegrationException if
 * isValid rejects it. The applyTo methods write the item back onto an order Product or Combo,
 * rebuilding attributes and additionals from the extras, and flag the target invalid rather than
 * throwing. toSaleRecord turns the item into a Payment through a PaymentMethodDao lookup.
 * getExtras appends the nested productSale's extras once; the transient extrasMerged flag tracks
 * this, and setExtras resets it.
 */
package core.mytapp.sale2;

import com.google.gson.annotations.SerializedName;
import core.d.c.h.product.ProductTax;
import core.invoice.model.Additional;
import core.invoice.model.Attribute;
import core.invoice.model.AttributeOption;
import core.invoice.model.Combo;
import core.invoice.model.Installment;
import core.invoice.model.Payment;
import core.invoice.model.Product;
import core.data.mongo.PaymentMethodDao;
import core.enums.FieldType;
import core.enums.PaymentMethod;
import core.integration3.IntegrationException;
import app.system.FormatUtils;
import app.validation.annotation.Validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SaleItem {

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

    @SerializedName("input_type")
    private String inputType;

    @SerializedName("input_type_payment")
    private String inputTypePayment;

    /**
     * A nested item of the same type, used here only as a source of extras that getExtras appends
     * to this item's own.
     */
    @SerializedName("productsale")
    private SaleItem productSale;

    /**
     * Read only through getProduct; the class has no getter for the keg itself.
     */
    @SerializedName("keg")
    private SaleKeg keg;

    @SerializedName("extras")
    private List<SaleExtra> extras;

    /**
     * Transient, so Gson neither writes nor reads it. It is true once productSale's extras have
     * been appended to extras, which keeps repeated getExtras calls from adding them twice.
     */
    private transient boolean extrasMerged;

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

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getInputTypePayment() {
        return inputTypePayment;
    }

    public void setInputTypePayment(String inputTypePayment) {
        this.inputTypePayment = inputTypePayment;
    }

    public SaleItem getProductSale() {
        return productSale;
    }

    public void setProductSale(SaleItem productsale) {
        this.productSale = productsale;
    }

    /**
     * Yields null when no keg is set, otherwise whatever the keg reports as its product.
     */
    public SaleItem getProduct() {
        return FormatUtils.isNull(this.keg) ? null : this.keg.getProduct();
    }

    public void setKeg(SaleKeg keg) {
        this.keg = keg;
    }

    /**
     * Never returns null, because the list is created on first access. The merge also recurses,
     * since productSale.getExtras() first merges its own nested item. For example, own extras [A]
     * and nested extras [B] give [A, B] on the first call and still [A, B] on later calls.
     */
    public List<SaleExtra> getExtras() {
        if (FormatUtils.isNull(this.extras)) {
            this.setExtras(new ArrayList<>());
        }
        if (! this.extrasMerged && ! FormatUtils.isNull(this.getProductSale())) {
            this.extras.addAll(this.getProductSale().getExtras());
            this.extrasMerged = true;
        }
        return this.extras;
    }

    /**
     * Clearing the flag means the next getExtras call appends productSale's extras to this new
     * list.
     */
    public void setExtras(List<SaleExtra> extras) {
        this.extras = extras;
        this.extrasMerged = false;
    }

    /**
     * Total is the product's total value minus the sum of its discounts, written with
     * toPlainString so it has no exponent notation. For example, a total of 20 with discounts of
     * 3.5 gives 16.5.
     */
    public SaleItem populateFromProduct(Product product) throws IntegrationException {
        this.setSalesId(product.getIntegrationSaleProductId());
        this.setQuantity(product.getAmountText());
        this.setPrice(product.getUnitaryValueText());
        // Only this variant records the sale location; populateFromProductWithExtras leaves it
        // unchanged.
        this.setSaleLocation(product.getOfflineSaleProductId());
        this.setSku(product.getId());
        this.setName(product.getName());
        this.setDiscount(product.computeDiscountSum());
        this.setTotal(FormatUtils.parseDecimalOrZero(product.getTotalValueText()).subtract(FormatUtils.doubleToDecimalOrZero(product.computeDiscountSum())).toPlainString());
        // The error message names the item by its name, falling back to the sku and then to an
        // empty string.
        if (! this.isValid()) {
            throw new IntegrationException(String.format("Produto inválido %s para integração MYTAPP.", (this.getName() == null) ? ((this.getSku() == null) ? "" : this.getSku()) : this.getName()));
        }

        return this;
    }

    /**
     * Works like populateFromProduct without the sale location. When withExtras is set, it also
     * adds one SaleExtra per selected attribute option and per additional. Skus are built as
     * prefix, product id and item id, so option 7 of product 10 becomes "att-10-7". applyToOrder
     * reads the digits after the last dash back out and uses the prefix to choose which list to
     * search.
     */
    public SaleItem populateFromProductWithExtras(Product product, boolean withExtras) throws IntegrationException {
        this.setSalesId(product.getIntegrationSaleProductId());
        this.setQuantity(product.getAmountText());
        this.setPrice(product.getUnitaryValueText());
        this.setSku(product.getId());
        this.setName(product.getName());
        this.setDiscount(product.computeDiscountSum());
        this.setTotal(FormatUtils.parseDecimalOrZero(product.getTotalValueText()).subtract(FormatUtils.doubleToDecimalOrZero(product.computeDiscountSum())).toPlainString());
        if (withExtras) {
            product.getAttributes().forEach(a -> a.getOptionals().forEach(o -> {
                SaleExtra extra = new SaleExtra();
                extra.setSku("att-" + product.getId() + "-" + o.getId());
                extra.setName(o.getName());
                extra.setQtd(1);
                // Going through getExtras ensures the list exists and that productSale's extras
                // are merged before the new ones are appended.
                this.getExtras().add(extra);
            }));
            product.getAdditionals().forEach(a -> {
                SaleExtra extra = new SaleExtra();
                extra.setSku("add-" + product.getId() + "-" + a.getId());
                extra.setName(a.getName());
                // intValue drops any fraction, so an amount text of "2.7" gives a quantity of 2.
                extra.setQtd(FormatUtils.parseDecimalOrZero(a.getAmountText()).intValue());
                this.getExtras().add(extra);
            });
        }
        if (! this.isValid()) {
            throw new IntegrationException(String.format("Produto inválido %s para integração MYTAPP.", (this.getName() == null) ? ((this.getSku() == null) ? "" : this.getSku()) : this.getName()));
        }

        return this;
    }

    /**
     * Searches every attribute for the first option whose id equals sku. It returns a new selected
     * Attribute that copies the id, order and name and holds that same option object count times.
     * The matched option itself is changed in place: its unitary value becomes quantity, its
     * removed components are cleared and it is marked selected. A count of 0 still returns an
     * attribute, with an empty option list; null means no option matched.
     */
    protected Attribute extractContainer(String sku, Product product, String quantity, int count) {
        for (Attribute attr: product.getAttributes()) {
            for (AttributeOption ao: attr.getOptionals()) {
                if (ao.getId().equals(sku)) {
                    Attribute invalidAttr = new Attribute();
                    invalidAttr.setId(attr.getId());
                    invalidAttr.setOrder(attr.getOrder());
                    invalidAttr.setName(attr.getName());
                    invalidAttr.setOptionals(new ArrayList<>());
                    invalidAttr.setSelected(true);
                    ao.setUnitaryValue(quantity);
                    ao.setRemovedComponents(new ArrayList<>());
                    ao.setSelected(true);
                    for (int i = 0; i < count; i++) {
                        invalidAttr.getOptionals().add(ao);
                    }
                    return invalidAttr;
                }
            }
        }

        return null;
    }

    /**
     * Returns the product's own Additional with the matching id, changed in place rather than
     * copied, or null if none matches. An empty name falls back to "ID: " followed by the sku.
     * Total is price times quantity, so price "2.50" and quantity "3" give "7.50". applyToOrder
     * passes a price of zero, which makes the total 0.
     */
    protected Additional extractExtra(String sku, Product product, String name, String price, String quantity) {
        for (Additional ao: product.getAdditionals()) {
            if (ao.getId().equals(sku)) {
                String aoName = "ID: " + sku;
                if (! FormatUtils.isEmptyText(name)) {
                    aoName = name;
                }
                ao.setName(aoName);
                ao.setPrice(price);
                ao.setQuantity(quantity);
                ao.setTotal(FormatUtils.parseDecimalOrZero(price).multiply(FormatUtils.parseDecimalOrZero(quantity)).toString());
                return ao;
            }
        }

        return null;
    }

    /**
     * inputType is only checked for presence. The payment label in inputTypePayment is mapped
     * through core.tapp.PaymentMethod.fromLabel to its core.enums code, and an unknown label
     * yields null.
     */
    private PaymentMethod findKegReference() {
        if (
            FormatUtils.isEmptyText(this.getInputType()) ||
            FormatUtils.isEmptyText(this.getInputTypePayment())
        ) {
            return null;
        }

        core.tapp.PaymentMethod keg = core.tapp.PaymentMethod.fromLabel(this.getInputTypePayment());
        if (FormatUtils.isNull(keg)) {
            return null;
        }

        return keg.getCode();
    }

    /**
     * Returns null when no payment method resolves, when the total parses to zero, or when no
     * stored method exists for the code. These checks run in that order, so the DAO is queried
     * only after the two cheaper checks pass. On success the Payment holds a single installment
     * equal to the whole total.
     */
    public Payment toSaleRecord() {
        PaymentMethod keg = this.findKegReference();
        if (FormatUtils.isNull(keg)) {
            return null;
        }

        Double totalDouble = FormatUtils.parseDoubleOrZero(this.getTotal());
        if (FormatUtils.isZeroDouble(totalDouble)) {
            return null;
        }

        PaymentMethodDao pdao = new PaymentMethodDao();
        core.invoice.model.PaymentMethod saleKeg = pdao.findByType(keg.getCode());
        if (FormatUtils.isNull(saleKeg)) {
            return null;
        }

        Payment payment = new Payment();
        payment.setNfeCode(saleKeg.getNfeCode());
        payment.setPaymentMethod(saleKeg.getName());
        payment.setPaymentMethod(saleKeg.getName());
        payment.setType(saleKeg.getType());

        // Integer.parseInt throws NumberFormatException if the stored id is not numeric.
        payment.setPaymentMethodId(Integer.parseInt(saleKeg.getId()));
        payment.setCardProviderName("MYTAPP");
        // This assignment comes after the stored type, so the payment ends with type ONLINE.
        payment.setType("ONLINE");
        Installment installment = new Installment();

        installment.setValue(totalDouble);
        payment.getInstallments().add(installment);

        return payment;
    }

    /**
     * Copies the quantity, the rounded total, the price and the discount, and clears the tax. The
     * sale id falls back to idMytapp when salesId is null, and the offline id mirrors it. Only
     * when withExtras is set are the product's attributes and additionals replaced with lists
     * rebuilt from the extras, and its coupons and observations emptied.
     */
    public Product applyToOrder(Product product, boolean withExtras) {
        product.setAmountText(this.getQuantity());
        product.setTotalValueText(FormatUtils.parseRoundedAmount(this.getTotal()).toPlainString());
        product.setUnitaryValueText(this.getPrice());
        product.setIntegrationSaleProductId((this.getSalesId() == null) ? this.getIdMytapp() : this.getSalesId());
        product.setOfflineSaleProductId(product.getIntegrationSaleProductId());
        product.setProductTax((ProductTax) null);
        product.setDiscountValue(this.getDiscount());
        List<Attribute> attributes = new ArrayList<>();
        List<Additional> additionals = new ArrayList<>();
        if (withExtras) {
            this.getExtras().forEach(extra -> {
                boolean found = false;
                String extraSku = null;
                if (! FormatUtils.isEmptyText(extra.getSku())) {
                    // substring(lastDash) keeps the dash, but digitsOnly strips it, so "att-10-7"
                    // becomes "7" and a plain "15" stays "15".
                    int lastDash = extra.getSku().lastIndexOf("-");
                    if (lastDash < 0) {
                        extraSku = FormatUtils.digitsOnly(extra.getSku());
                    } else {
                        extraSku = FormatUtils.digitsOnly(extra.getSku().substring(lastDash));
                    }
                }
                Attribute container = null;
                // Extras with an "att-" prefix or no prefix are tried as attribute options; "add-"
                // extras skip this step.
                if (!FormatUtils.isEmptyText(extraSku) && !extra.getSku().startsWith("add-")) {
                    container = this.extractContainer(extraSku, product, BigDecimal.ZERO.toPlainString(), extra.getCount());
                }
                if (FormatUtils.isNull(container)) {
                    Additional addition = null;
                    // Reached only when no attribute matched. "att-" extras are not searched among
                    // additionals, so an unprefixed sku is tried first as an attribute and then as
                    // an additional.
                    if (!FormatUtils.isEmptyText(extraSku) && !extra.getSku().startsWith("att-")) {
                        addition = this.extractExtra(extraSku, product, extra.getName(), BigDecimal.ZERO.toPlainString(), FormatUtils.integerToStringOrNull(extra.getCount()));
                    }
                    if (!FormatUtils.isNull(addition)) {
                        additionals.add(addition);
                        found = true;
                    } else {
                        // não lança exceção: marca o produto como inválido
                        // e inclui o extra como um atributo inválido
                        product.setInvalid(true);
                        // An extra that matches nothing becomes a placeholder attribute, keyed by
                        // the raw extra sku, with a single option marked invalid. The product
                        // keeps going and is flagged invalid instead of causing an exception.
                        container = new Attribute();
                        container.setName(extra.getName());
                        container.setId(extra.getSku());
                        container.setInvalid(true);
                        container.setSelected(true);
                        AttributeOption ao = new AttributeOption();
                        ao.setId(extra.getSku());
                        ao.setName("inválido");
                        ao.setInvalid(true);
                        ao.setSelected(true);
                        container.getOptionals().add(ao);
                    }
                }
                // At this point container is either an extracted attribute or the placeholder. If
                // an attribute with the same id is already collected, including two empty ids, its
                // options are appended to that one. For example, extras for options 7 and 8 of
                // attribute 3 end up as one attribute holding both options.
                if(!found) {
                    for (Attribute a : attributes) {
                        if (FormatUtils.isEmptyText(a.getId())) {
                            if (FormatUtils.isEmptyText(container.getId())) {
                                for (AttributeOption o : container.getOptionals()) {
                                    a.getOptionals().add(o);
                                }
                                found = true;
                                break;
                            }
                        } else {
                            if (a.getId().equals(container.getId())) {
                                for (AttributeOption o : container.getOptionals()) {
                                    a.getOptionals().add(o);
                                }
                                found = true;
                                break;
                            }
                        }
                    }
                }
                // The first extra seen for an attribute id adds a new entry to the list.
                if (!found) {
                    attributes.add(container);
                }
            });
            product.setAttributes(attributes);
            product.setAdditionals(additionals);
            product.setConsumptionCoupons(new ArrayList<>());
            product.setObservations(new ArrayList<>());
        }
        try {
            // Any failure to parse or format the sale date is swallowed, which leaves includedAt
            // as it was.
            product.setIncludedAt(FormatUtils.formatDateTime(FormatUtils.parseDateTimeSeconds(this.getSaleDate())));
        } catch(Exception e) {

        }

        // The invalid flag can be set but never cleared here: an earlier flag, or a failed product
        // isValid check, both mark the product.
        if (product.isInvalid() || ! product.isValid()) {
            product.setInvalid(true);
        }

        return product;
    }

    /**
     * Sales id, discount and extras are not taken from the combo.
     */
    public SaleItem populateFromCombo(Combo combo) throws IntegrationException {
        this.setQuantity(combo.getAmountText());
        this.setPrice(combo.getUnitaryValueText());
        this.setSku(combo.getId());
        this.setTotal(combo.getUnitaryValueText()); // total = preço de venda
        this.setName(combo.getName());
        if (! this.isValid()) {
            throw new IntegrationException(String.format("Combo inválido %s para integração MYTAPP.", (this.getName() == null) ? ((this.getSku() == null) ? "" : this.getSku()) : this.getName()));
        }

        return this;
    }

    /**
     * Copies the sale fields onto the combo, snapshots its items as components, and then resets
     * each item to a bare line whose total is unit price times amount.
     */
    public Combo applyToCombo(Combo combo) {
        combo.setAmountText(this.getQuantity());
        combo.setTotalValueText(FormatUtils.parseRoundedAmount(this.getTotal()).toPlainString());
        combo.setUnitaryValueText(this.getPrice());
        combo.setIntegrationSaleProductId(this.getSalesId());
        combo.setDiscountValue(this.getDiscount());
        try {
            combo.setIncludedAt(FormatUtils.formatDateTime(FormatUtils.parseDateTimeSeconds(this.getSaleDate())));
        } catch(Exception e) {

        }
        // new ArrayList copies only the list of references, so the components point to the same
        // item objects that the loop below resets.
        combo.setComponents(new ArrayList<>(combo.getItems()));
        combo.getItems().forEach(p -> {
            p.setAttributes(new ArrayList<>());
            p.setConsumptionCoupons(new ArrayList<>());
            p.setObservations(new ArrayList<>());
            p.setProductTax((ProductTax) null);
            p.setDiscountValue((Double) null);
            p.setAdditionals(new ArrayList<>());
            // For example, unit "4.00" and amount "2" give an item total of "8.00".
            p.setTotalValueText(FormatUtils.parseDecimalOrZero(p.getUnitaryValueText()).multiply(FormatUtils.parseDecimalOrZero(p.getAmountText())).toPlainString());
        });

        // As in applyToOrder, an existing invalid flag stays set, and a failed isValid check adds
        // it.
        if (combo.isInvalid() || ! combo.isValid()) {
            combo.setInvalid(true);
        }

        return combo;
    }

    boolean isValid() {
        return true;
    }

    /**
     * False for a null or empty sku; a sku made only of whitespace still counts as present.
     */
    boolean hasSku() {
        if (this.sku == null || this.sku.isEmpty()) {
            return false;
        }

        return true;
    }
}
