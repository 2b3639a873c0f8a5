/*
 * Maps a consumption account from the tap integration to and from the point-of-sale models. Going
 * out, processRequest and processResponse fill the tag, total and transaction list from a Sale or
 * an OrderSheet. The order-sheet path can add a service-fee product and store it in the cart's
 * source info, so later calls for the same cart do not add it again. Coming in, buildRequest turns
 * each transaction into a product, combo or placeholder on a new Sale and resolves its customer
 * from the repository; adjustRequest and adjustResponse then link sale entries back to
 * transactions by SKU. Every balance read in this class goes through getAccountBalance, which
 * flips the sign for postpaid plans.
 */
package core.consumption.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.validation.annotation.Validate;
import core.d.c.h.product.ProductTax;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.order.OrderSheet;
import core.data.mongo.AppSessionDao;
import core.data.mongo.ComboRepository;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.ProductDao;
import core.data.mongo.SaleDao;
import core.data.repository.customer.CustomerRepository;
import core.enums.FieldType;
import core.integration3.IntegrationException;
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

/**
 * Typed on the consumption Customer, which supplies the tag through getLabel2 in both load
 * methods.
 */
public class Account extends TapOperation<Account, Customer> {

    @SerializedName("id") private String accountId;
    @SerializedName("uid") private String userId;
    @SerializedName("consumerReference") private String consumerReference;
    @SerializedName("name") private String accountName;
    @SerializedName("idTab") private String tabId;
    @SerializedName("rfid") private String rfidTag;
    @SerializedName("plan") private String plan;
    /**
     * Stored as received; read it through getAccountBalance so the postpaid sign rule is applied.
     */
    @SerializedName("accountBalance") private Double accountBalance;

    /**
     * The annotation-driven validator checks that the value is a double.
     */
    @Validate(type = FieldType.DOUBLE)
    @SerializedName("total") private Double total;

    /**
     * Created lazily by getTransactions, so it may still be null when serialized before any
     * access.
     */
    @SerializedName("transactions") private List<ConsumptionItem> transactions;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getConsumerReference() {
        return consumerReference;
    }

    public void setConsumerReference(String consumerReference) {
        this.consumerReference = consumerReference;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getRfidTag() {
        return rfidTag;
    }

    public void setRfidTag(String rfidTag) {
        this.rfidTag = rfidTag;
    }

    public String getTag() {
        // Settings choose the identifier: RFID tag when registration is not by tab, otherwise the
        // tab id. buildRequest uses this as a new customer's identificator.
        return getSettings().isNotTabRegistration() ? getRfidTag() : getTabId();
    }

    public String getPlan() {
        return plan;
    }

    public boolean isPostpaid() {
        // Exact, case-sensitive match; a null plan counts as not postpaid.
        return "postpaid".equals(getPlan());
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public Double getAccountBalance() {
        // A missing balance stays null so callers can tell "no balance" from zero.
        if (FormatUtils.isNull((Object) accountBalance)) return null;
        BigDecimal balance = doubleToDecimalOrZero(accountBalance);
        // Example: a stored 25.0 reads as -25.0 on a postpaid plan and as 25.0 on any other plan.
        if (isPostpaid()) balance = balance.negate();
        return balance.doubleValue();
    }

    public void setAccountBalance(Double accountBalance) {
        this.accountBalance = accountBalance;
    }

    public Double getTotal() {
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public List<ConsumptionItem> getTransactions() {
        // The getter assigns an empty list on first use, so callers can add items without a null
        // check.
        if (FormatUtils.isNull(transactions)) setTransactions(new ArrayList<>());
        return transactions;
    }

    public void setTransactions(List<ConsumptionItem> transactions) {
        this.transactions = transactions;
    }

    @Override
    public Account processRequest(Sale sale, Customer fromCustomer) throws IntegrationException {
        // Both request and response paths pass billingByTax as true.
        return loadFromSaleWithFlag(sale, fromCustomer, true);
    }

    @Override
    public Account processResponse(OrderSheet cart, Customer fromCustomer) throws IntegrationException {
        return loadFromCartWithFlag(cart, fromCustomer, true);
    }

    public Account loadFromSaleWithFlag(Sale sale, Customer fromCustomer, boolean billingByTax)
            throws IntegrationException {

        // Without a customer the RFID tag keeps its previous value, and isValid rejects the
        // account if that value is empty.
        if (!isNull(fromCustomer)) setRfidTag(fromCustomer.getLabel2());
        setTotal(FormatUtils.parseDoubleOrZero(sale.getTotalValueText()));
        // Each split product becomes one appended item; the list is never cleared, so a second
        // call on the same instance duplicates the items.
        for (Product product : sale.splitItems(true, billingByTax))
            getTransactions().add(new ConsumptionItem(product));
        return this;
    }

    public Account loadFromCartWithFlag(OrderSheet cart, Customer fromCustomer, boolean billingByTax)
            throws IntegrationException {

        if (!isNull(fromCustomer)) setRfidTag(fromCustomer.getLabel2());
        setTotal(cart.getTotalAmount().doubleValue());
        List<Product> cartProducts = cart.computeProducts(true, billingByTax);

        JsonArray sourceProducts;
        // Makes sure the source info object exists before the stored "products" array is read from
        // it.
        if (isNull(cart.getSourceTapInfo())) cart.setSourceTapInfo(new JsonObject());
        sourceProducts = getJsonArray(cart.getSourceTapInfo(), "products");

        // No stored products means the fee has not been recorded for this cart yet; once it is
        // stored, later calls skip this branch and no second fee is added.
        if (isNull(sourceProducts)) {

            // Insere produto de gorjeta
            BigDecimal feePercent = doubleToDecimalOrZero(
                    new AppSessionDao().getSettingsFlags().getPercentTax());

            // A zero percentage skips the fee entirely.
            if (!isZeroDecimal(feePercent)) {
                Product serviceFeeProduct = new ProductDao().findActiveByCode("GORJ");
                // If no active product has the fee code, no fee item is added and nothing is
                // stored.
                if (!isNull(serviceFeeProduct)) {

                    // The fee is based on the amount paid, not the cart total. Example: 200.00
                    // paid at 10 percent gives 200.00 × (10 × 0.01) = 20.
                    BigDecimal fee = cart.getTotalPaid().multiply(feePercent.multiply(new BigDecimal("0.01")));

                    // A fresh unique id keeps the fee line distinct from the catalog product. The
                    // quantity is 1, and the unit and total values are both the fee.
                    serviceFeeProduct.setUniqueId(randomUuid());
                    serviceFeeProduct.setAmount(BigDecimal.ONE.toPlainString());
                    serviceFeeProduct.setUnitaryValue(fee.toPlainString());
                    serviceFeeProduct.setTotalValue(fee.toPlainString());
                    // Tax, cost and nested lists are cleared so the line carries only the fee
                    // value.
                    serviceFeeProduct.setTax((ProductTax) null);
                    serviceFeeProduct.setCost((Double) null);
                    serviceFeeProduct.setAttributes(new ArrayList<>());
                    serviceFeeProduct.setConsumptionCoupons(new ArrayList<>());
                    serviceFeeProduct.setObservations(new ArrayList<>());
                    serviceFeeProduct.setAdditionals(new ArrayList<>());

                    if (isNull(cart.getSourceTapInfo())) cart.setSourceTapInfo(new JsonObject());
                    JsonArray products = new JsonArray();
                    // The serialized fee product goes under "products" so it can be rebuilt from
                    // the cart later.
                    products.add(parseJsonObject(serviceFeeProduct.toJsonString()));
                    cart.getSourceTapInfo().add("products", products);

                    // Also added to this call's products so the fee is sent now, not only on later
                    // calls.
                    cartProducts.add(serviceFeeProduct);
                }
            }
        }

        // Usa os produtos registrados nas informações de origem
        else if (cart.isCanceled()) sourceProducts.forEach(product ->
                cartProducts.add(new Product().fromJson(product.toString())));

        // For a canceled cart that has stored products, those products, including any stored fee,
        // were appended above. A non-canceled cart that has stored products gets no extra lines.
        for (Product product : cartProducts)
            getTransactions().add(new ConsumptionItem(product));

        return this;
    }

    /**
     * Each transaction that has a SKU links to the first product, or failing that the first combo,
     * with the same SKU and no linked id yet. Because of this, repeated SKUs pair up in order: two
     * items with SKU "10" link to the first and second products with SKU "10". Items with no match
     * stay unlinked.
     */
    public void assignItemNames(List<Product> productsWithNames, List<Combo> combosWithNames) {

        // Vincula o id de cada item de conta ao produto ou combo de mesmo SKU
        for (ConsumptionItem item : getTransactions()) {

            // Ignora itens sem SKU
            if (isEmptyText(item.getSku())) continue;

            // Encontra o item na lista de produtos
            boolean found = false;
            for (Product product : productsWithNames) {
                // The null check stops an entry that is already linked from being claimed by a
                // second item with the same SKU.
                if (item.getSku().equals(product.getSku()) && product.getLinkedItemId() == null) {
                    product.setLinkedItemId(item.getItemId());
                    found = true;
                    break;
                }
            }

            // Se não encontrou em lista de produtos, procura na lista de combos.
            if (!found) {
                for (Combo combo : combosWithNames) {
                    if (item.getSku().equals(combo.getSku()) && combo.getLinkedItemId() == null) {
                        combo.setLinkedItemId(item.getItemId());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public Sale adjustRequest(Sale sale) {
        // The balance is copied only when the sale has a customer and the account has a balance,
        // and it is written as a plain decimal string.
        if (!isNull(sale.getCustomer()) && !isNull((Object) getAccountBalance()))
            sale.getCustomer().setBalanceText(doubleToDecimalOrZero(getAccountBalance()).toPlainString());
        assignItemNames(sale.getProducts(), sale.getCombos());
        return sale;
    }

    @Override
    public OrderSheet adjustResponse(OrderSheet request) {
        assignItemNames(request.getProducts(), request.getCombos());
        return request;
    }

    @Override
    public Sale buildRequest(CustomerRepository customerRepo, ProductDao productDao,
                             ComboRepository comboDao) {

        Sale request = new Sale();

        // The customer is looked up by integration source, user id and consumer reference.
        core.data.model.customer.Customer fromRepository = customerRepo.findByIntegrationOrDocument(
                getSettings().getSource(), getUserId(), getConsumerReference());

        // If no stored customer is found, a new one is built from the account, keyed by getTag and
        // flagged pending sync. It is only attached to the request here.
        if (isNull(fromRepository)) {
            fromRepository = new core.data.model.customer.Customer();
            fromRepository.setIdentificator(getTag());
            fromRepository.setBalance(getAccountBalance());
            fromRepository.setIntegrationId(getSettings().getSource());
            fromRepository.setName(getAccountName());
            fromRepository.setUniqueId(randomUuid());
            fromRepository.setPendingSync(true);
        } else fromRepository.setBalance(getAccountBalance());

        core.invoice.model.Customer newCustomer = toSaleCustomer(fromRepository);
        request.setCustomer(newCustomer);
        request.setSale(true);
        List<ConsumptionItem> rootItems = getTransactions();

        CustomerServiceDao serviceDao = new CustomerServiceDao();
        SaleDao posSaleDao = new SaleDao();

        // Each item is resolved in this order: product by transaction reference in the
        // customer-service store, then in the POS sale store, then by SKU; then combo in the same
        // order; otherwise a placeholder product.
        for (ConsumptionItem item : rootItems) {

            // 1) Procura o produto pelo Unique Id do item
            Product gorjeProduct = null;
            if (!isEmptyText(item.getTransactionReference()))
                gorjeProduct = serviceDao.findProductByOfflineId(item.getTransactionReference());

            if (isNull(gorjeProduct) && !isEmptyText(item.getTransactionReference()))
                gorjeProduct = posSaleDao.findPosProductByOfflineId(item.getTransactionReference());

            // 2) Se não encontrou um produto com Unique Id que bata procura pelo SKU do produto
            boolean productFoundBySku = false;
            // The flag becomes true whenever the SKU lookup runs. A null result from that lookup
            // falls through to the combo branch, so writeTo only sees true for a product actually
            // found by SKU.
            if (isNull(gorjeProduct)) {
                gorjeProduct = productDao.findForEdit(item.getSku());
                productFoundBySku = true;
            }

            // 3) Encontrou um produto, mescla o item de conta e relaciona ao produto encontrado.
            if (!isNull(gorjeProduct)) {
                request.getProducts().add(item.writeTo(gorjeProduct, productFoundBySku));

            } else {

                Combo gorjeCombo = null;

                // 4) Não encontrou um produto, procura um Combo pelo uniqueId do item
                if (!isEmptyText(item.getTransactionReference()))
                    gorjeCombo = serviceDao.findComboByOfflineId(item.getTransactionReference());

                if (isNull(gorjeCombo) && !isEmptyText(item.getTransactionReference()))
                    gorjeCombo = posSaleDao.findPosComboByOfflineId(item.getTransactionReference());

                boolean comboFoundBySku = false;
                // The flag is true whenever the SKU lookup ran. The placeholder therefore gets
                // true when no combo was found at all, and false when a combo was found by
                // reference but the item has no SKU.
                if (isNull(gorjeCombo)) {
                    gorjeCombo = comboDao.findByLookupKey(item.getSku());
                    comboFoundBySku = true;
                }

                // 5) Encontrou um combo, mescla o item de conta e relaciona ao combo encontrado.
                if (!isNull(gorjeCombo) && !isEmptyText(item.getSku()))
                    request.getCombos().add(item.writeToEntry(gorjeCombo));

                // 6) Sem SKU ou sem produto/combo correspondente: adiciona um produto
                // marcado como placeholder.
                else {

                    // Reached when no combo was found, or when the item has no SKU, even if a
                    // combo was found by reference.
                    Product newProduct = new Product();
                    // The id is the source plus the SKU, or plus the item id when the SKU is
                    // empty. Example: source "S" with SKU "42" gives "S42".
                    newProduct.setId(getSettings().getSource() +
                            (isEmptyText(item.getSku()) ? item.getItemId() : item.getSku()));
                    newProduct.setName(item.getProduct());
                    newProduct.setPlaceholder(true);

                    request.getProducts().add(item.writeTo(newProduct, comboFoundBySku));
                }
            }
        }

        return request;
    }

    /**
     * Copies identity fields from the repository customer, but takes the balance from this
     * account. The result is flagged for review when the stored customer is a company or when
     * either model fails validation.
     */
    core.invoice.model.Customer toSaleCustomer(core.data.model.customer.Customer fromRepository) {

        core.invoice.model.Customer model = new core.invoice.model.Customer();
        model.setUniqueId(fromRepository.getKey());
        model.setName(fromRepository.getName());
        model.setCustomerReference(fromRepository.getCustomerReference());
        model.setCode(fromRepository.getCode());
        model.setDocument(fromRepository.getDocument());
        model.setCellphone(fromRepository.getCellphone());
        model.setIdentifier(fromRepository.getIdentifier());

        model.setAccountBalance(getAccountBalance());
        // Double.toString formatting is used, so -25.0 becomes "-25.0".
        model.setBalanceText(isNull((Object) getAccountBalance()) ? null : getAccountBalance().toString());

        model.setNotes(fromRepository.getNotes());

        if (fromRepository.isCompany() || !fromRepository.isValid() || !model.isValid())
            model.setRequiresReview(true);

        return model;
    }

    /**
     * Checks the raw RFID field, not getTag, so an account registered by tab still needs an RFID
     * tag. It also requires at least one transaction and every transaction to be valid.
     */
    @Override
    public boolean isValid() {

        if (FormatUtils.isEmptyText(rfidTag))
            return false;

        if (getTransactions().isEmpty())
            return false;

        for (ConsumptionItem item : getTransactions())
            if (!item.isValid())
                return false;

        return true;
    }
}
