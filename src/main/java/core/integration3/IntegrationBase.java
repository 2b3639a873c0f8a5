/*
 * Provides the shared workflow for tap integrations. Each public operation looks up the local
 * customer, wraps it into the integration's customer type T through reflection, and builds an
 * operation of type A when a sale or order is involved. It then validates these objects and calls
 * protected hooks that subclasses override to reach the remote system. Several hooks default to a
 * null key, false or a thrown error, so those operations only succeed once a subclass implements
 * them. setConfig has to be called first, because type, code, error messages and every wrapped
 * object read the PosIntegration config; local repositories are created lazily and reused by the
 * instance.
 */
package core.integration3;

import core.model.JsonModel;
import core.data.model.customer.Customer;
import core.data.model.customer.CustomerCredit;
import core.order.Order;
import core.order.OrderSheet;
import core.kds.model.DataSource;
import core.kds.model.DateRangeFilter;
import core.kds.model.PageRequest;
import core.kds.model.TextPageFilter;
import core.invoice.model.Sale;
import core.invoice.model.SaleCancellation;
import core.beerpass.net.PosIntegration;
import core.data.mongo.CacheConsumptionDao;
import core.data.mongo.ComboRepository;
import core.data.mongo.ProductDao;
import core.data.repository.customer.CustomerRepository;
import core.integration3.tap.ConfigurableIntegration;
import core.integration3.tap.TapApiJob;
import core.integration3.tap.TapOperation;
import core.jobs.api.CustomerStoreJob;
import core.jobs.api.CustomerUpdateJob;
import core.queue.JobSubmitter;
import functional.Mapper;
import app.system.FormatUtils;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * T is the integration-side customer and A the sale or order operation; a subclass must extend
 * this class directly with concrete type arguments, because resolveCustomer and the operation
 * factories read them from getGenericSuperclass().
 */
public abstract class IntegrationBase<T extends ConfigurableIntegration<T>, A extends TapOperation<A, T>> {
    protected CustomerRepository customerStore;
    protected ProductDao settings;
    protected ComboRepository saleStore;
    protected CacheConsumptionDao orderStore;
    /**
     * Set by IntegrationFactory right after construction; its source string serves as both type
     * and code.
     */
    private PosIntegration config;

    public void setConfig(PosIntegration config) {
        this.config = config;
    }

    public PosIntegration getConfig() {
        return this.config;
    }

    public String getType() {
        return this.config.getSource();
    }

    /**
     * Same value as getType; linkCustomer uses it as the integration key when searching local
     * customers.
     */
    public String getCode() {
        return this.config.getSource();
    }

    /**
     * Appends the integration type, e.g. newError("Erro") with source "ITAP" yields the message
     * "Erro ITAP.".
     */
    protected IntegrationException newError(String message) {
        return new IntegrationException(message + " " + getType() + ".");
    }

    /**
     * A null key from registerExternal aborts before anything is stored; otherwise the key is put
     * on the customer under the config source before the RFID check, so a refused RFID step still
     * leaves the id on the in-memory customer.
     */
    public void registerCustomer(Customer customer) throws Exception {
        T data = requireValid(resolveCustomer(customer));
        String remoteKey = this.registerExternal(data);
        if (remoteKey == null) throw this.newError("Erro ao cadastrar cliente na integração");
        customer.putIntegrationId(this.config.getSource(), remoteKey);
        if (!allowRfidAdd(data)) throw this.newError("Erro ao RFID na integração");
    }

    protected abstract String registerExternal(T integrationCustomer) throws Exception;

    protected abstract T resolveBaseEntity(T integrationCustomer) throws Exception;

    /**
     * Receives the existing data first and the updated data second; the default ignores the first
     * and returns resolveRemoteKey of the second, which is null unless overridden, so
     * updateCustomer fails with the default pair.
     */
    protected String updateRemoteCustomer(T integrationCustomer, T baseIntegrationCustomer) throws Exception {
        return this.resolveRemoteKey(baseIntegrationCustomer);
    }

    protected String resolveRemoteKey(T integrationCustomer) throws Exception {
        return null;
    }

    protected boolean removeRemote(T integrationCustomer) throws Exception {
        throw this.newError("Não é possivel remover o cliente da integração");
    }

    /**
     * The existing customer is wrapped without validation and only the updated data must pass
     * requireValid; the returned key is stored on updatedCustomer, then syncRfid picks the RFID
     * hook.
     */
    public void updateCustomer(Customer existingCustomer, Customer updatedCustomer) throws Exception {
        T baseData = resolveCustomer(existingCustomer);
        T data = requireValid(resolveCustomer(updatedCustomer));
        String remoteKey = this.updateRemoteCustomer(baseData, data);
        if (remoteKey == null) throw this.newError("Erro ao atualizar cliente na integração");
        updatedCustomer.putIntegrationId(this.config.getSource(), remoteKey);
        if (!syncRfid(existingCustomer, updatedCustomer, data)) {
            throw this.newError("Erro ao atualizar RFID na integração");
        }
    }

    /**
     * Chooses the hook from old and new values: old empty gives allowRfidAdd; old "A", new empty
     * gives allowRfidRemove; old "A", new "B" gives allowRfidChange; old and new both "A" gives
     * allowRfidAdd again.
     */
    private boolean syncRfid(Customer baseCustomer, Customer customer, T data) throws Exception {
        boolean hasBase = baseCustomer.getRfid() != null && !baseCustomer.getRfid().isEmpty();
        if (!hasBase) return allowRfidAdd(data);
        if (customer.getRfid() == null || customer.getRfid().isEmpty()) {
            return allowRfidRemove(data);
        }
        if (!baseCustomer.getRfid().equals(customer.getRfid())) {
            return allowRfidChange(data);
        }
        return allowRfidAdd(data);
    }

    /**
     * Validation runs on the wrapped data before the remote call; the default removeRemote throws,
     * so removal needs a subclass override.
     */
    public void removeCustomer(Customer customer) throws Exception {
        T customerData = resolveCustomer(customer);
        boolean hasRemoved = this.removeRemote(requireValid(customerData));
        if (!hasRemoved) throw this.newError("Erro ao remover cliente da integração");
    }

    /**
     * Wraps the local customer, asks the subclass for the remote entity, maps it back onto a
     * Customer and flags it pending when that result is invalid; nothing is saved here.
     */
    public Customer fetchCustomer(Customer customer) throws Exception {
        return markPending(mapCustomer(customer, this.resolveBaseEntity(requireValid(resolveCustomer(customer)))));
    }

    /**
     * Requires a stored customer for the credit's reference and a non-empty RFID; the error text
     * says whether an add or a remove was refused.
     */
    public void syncCredit(CustomerCredit credit) throws Exception {
        Customer customer = findCustomerByRef(credit.getCustomerRef());
        T data = requireValid(resolveCustomer(customer));
        if (FormatUtils.isEmptyText(customer.getRfid())) throw this.newError(
                "É necessário RFID para " + (credit.isAdd() ? "adicionar" : "remover") + " crédito pela integração");
        boolean hasCredit = applyCredit(credit, data);
        if (!hasCredit) throw this.newError(credit.isAdd() ? "Erro ao adicionar crédito na integração" : "Erro remover crédito na integração");
    }

    /**
     * Dispatches on credit.isAdd(); both default branches throw, so credit sync needs overrides.
     */
    protected boolean applyCredit(CustomerCredit credit, T data) throws Exception {
        return credit.isAdd() ? this.addCredit(credit, data)
                : this.removeCredit(credit, data);
    }

    protected boolean addCredit(CustomerCredit credit, T data) throws Exception {
        throw this.newError("Erro ao adicionar crédito na integração");
    }

    protected boolean removeCredit(CustomerCredit credit, T data) throws Exception {
        throw this.newError("Erro remover crédito na integração");
    }

    /**
     * Stamps the sale with the integration source and automatic-confirm flag first;
     * IntegrationFactory later routes cancelSale and confirmSale by that same source. Only the
     * built operation is validated here, not the wrapped customer.
     */
    public void createSale(Sale sale) throws Exception {
        sale.setSourceTap(this.config.getSource());
        sale.setConfirmAutomaticTap(this.config.isAutomaticSale());
        Customer customer = findCustomerByRef(sale.getCustomer().getReference());
        T data = resolveCustomer(customer);
        A integration = requireValidOperation(newSaleOperation(sale, data));
        boolean sold = this.attachSale(sale, integration);
        if (!sold) throw this.newError("Erro ao gerar a venda na integração");
        afterSync(data);
    }

    /**
     * Copies the sale into the operation only when canAttach allows it; with the default canAttach
     * this returns false and createSale throws.
     */
    protected boolean attachSale(Sale sale, A integration) throws Exception {
        if (!canAttach(integration)) return false;
        integration.adjustRequest(sale);
        return true;
    }

    /**
     * Mirrors createSale for orders, but the source and auto-confirm flags go on the OrderSheet,
     * and attachOrder passes the sheet to adjustResponse instead of adjustRequest.
     */
    public void createOrder(Order order, OrderSheet orderSheet) throws Exception {
        orderSheet.setSourceTap(this.config.getSource());
        orderSheet.setConfirmAutomaticTap(this.config.isAutomaticSale());
        Customer customer = findCustomerByRef(order.getCustomer().getReference());
        T data = resolveCustomer(customer);
        A integration = requireValidOperation(newOrderOperation(orderSheet, data));
        boolean ordered = this.attachOrder(order, orderSheet, integration);
        if (!ordered) throw this.newError("Erro ao gerar o pedido na integração");
        afterSync(data);
    }

    protected boolean attachOrder(Order order, OrderSheet orderSheet, A integration) throws Exception {
        if (!canAttach(integration)) return false;
        integration.adjustResponse(orderSheet);
        return true;
    }

    protected boolean canAttach(A integration) throws Exception {
        return false;
    }

    public void cancelSale(Sale sale, SaleCancellation saleCancellation) throws Exception {
        // A null cancellation yields a null justification instead of an error.
        String justification = FormatUtils.isNull(saleCancellation) ? null : saleCancellation.getJustification();
        Customer customer = findCustomerByRef(sale.getCustomer().getReference());
        T data = resolveCustomer(customer);
        A integration = requireValidOperation(newSaleOperation(sale, data));
        boolean canceled = cancelRemote(integration, justification);
        if (!canceled) throw this.newError("Erro ao cancelar a venda na integração");
        afterSync(data);
    }

    protected abstract boolean cancelRemote(A integration, String justification) throws Exception;

    /**
     * Used only by cancelOrder; overriding it changes order cancellation without affecting
     * cancelSale.
     */
    protected boolean cancelWithReason(A integration, String justification) throws Exception {
        return this.cancelRemote(integration, justification);
    }

    public void cancelOrder(Order order, OrderSheet orderSheet) throws Exception {
        // For a transfer the justification is built from the target name, e.g. "Pedido transferido
        // para Mesa 4"; otherwise the sheet's own cancel justification is used, which may be null.
        String justification = orderSheet.hasToTransfer() ? "Pedido transferido para " + orderSheet.getToTransferName()
                : orderSheet.getJustificationCancel();
        Customer customer = findCustomerByRef(order.getCustomer().getReference());
        T data = resolveCustomer(customer);
        A integration = requireValidOperation(newOrderOperation(orderSheet, data));
        boolean canceled = cancelWithReason(integration, justification);
        if (!canceled) throw this.newError("Erro ao cancelar a venda na integração");
        afterSync(data);
    }

    /**
     * Answers from the sale listing: it requests a first page with cache ignored and returns true
     * when the count is above zero. Because listSalesPage calls syncStatus, this also triggers a
     * remote sync; any exception is printed and reported as false.
     */
    public boolean hasCustomers() {
        try {
            PageRequest<TextPageFilter> pageRequest = new PageRequest<>(TextPageFilter.class);
            pageRequest.setFilter(new TextPageFilter());
            pageRequest.getFilter().setIgnoreCache(true);
            pageRequest.getFilter().setFirstPage(true);
            DataSource<Sale, TextPageFilter> page = this.listSalesPage(pageRequest);
            return page.count(pageRequest.getFilter()) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void confirmSale(Sale sale) throws Exception {
        sale.setSourceTap(this.config.getSource());
        // The status id "2" and the source are set on the sale before the customer checks; the
        // balance check and any local save happen in applyConsumption.
        sale.setStatusId("2");
        Customer customer = findCustomerByRef(sale.getCustomer().getReference());
        T data = requireValid(resolveCustomer(customer));
        applyConsumption(customer, data, sale);
    }

    protected void applyConsumption(Customer customer, T baseData, Sale sale) throws Exception {
        // Maps the remote entity onto the customer only to read its balance; a negative balance
        // rejects the confirmation.
        Customer data = mapCustomer(customer, this.resolveBaseEntity(baseData));
        if (FormatUtils.isNegativeDouble(data.getBalance())) {
            throw this.newError(String.format(
                    "É necessário que o cliente %s esteja com crédito para confirmar o consumo positvo para integração",
                    customer.getName()));
        }
        // When canConsume returns true the local link is cleared and the record saved; afterSync
        // runs whether or not it did.
        if (canConsume(baseData, sale)) {
            customer.setIntegrationLink(null);
            this.getCustomerStore().save(customer.getRecord());
        }
        afterSync(baseData);
    }

    /**
     * No-op hook run after a successful createSale, createOrder, cancelSale, cancelOrder or
     * applyConsumption.
     */
    protected void afterSync(T baseData) {
    }

    protected boolean canConsume(T baseData, Sale sale) throws Exception {
        return false;
    }

    /**
     * Takes a reference string (callers pass epoch milliseconds or the last stored tap reference)
     * and returns a count that IntegrationSyncThread stores as customers_sync.
     */
    public abstract int syncStatus(String remoteReference) throws Exception;

    public DataSource<Sale, TextPageFilter> listCustomers(PageRequest<TextPageFilter> pageRequest) throws Exception {
        // Delegates to listSalesPage, so the result holds sales; IntegrationFactory.listSales
        // calls this.
        return this.listSalesPage(pageRequest);
    }

    public DataSource<CustomerCredit, DateRangeFilter> listCreditItems(String customerRef, PageRequest<DateRangeFilter> pageRequest) throws Exception {
        // Fails when the reference matches no stored customer; the wrapped data goes to
        // pageCredits without validation.
        Customer customer = findCustomerByRef(customerRef);
        T data = resolveCustomer(customer);
        return this.pageCredits(data, pageRequest);
    }

    // Links every customer locally; rethrows the last failure after trying all of them.
    protected List<T> filterValidCustomers(List<T> customers) throws Exception {
        // Customers linked before a failure are already saved and stay saved, but when an
        // exception is rethrown the collected list is not returned and only the last exception
        // survives.
        Exception lastException = null;
        List<T> result = new ArrayList<>();
        for (T customer : customers) {
            try {
                customer.setSettings(this.getConfig());
                // Passes getLabel2() as the phone argument; only customers that linkCustomer
                // created or changed end up in the result.
                if (!FormatUtils.isNull(this.linkCustomer(customer, customer.getLabel2()))) {
                    result.add(customer);
                }
            } catch (Exception e) {
                lastException = e;
            }
        }
        if (!FormatUtils.isNull(lastException)) {
            throw lastException;
        }
        return result;
    }

    protected T linkCustomer(T stagingCustomer, String phone) throws Exception {
        // Returns stagingCustomer only when a local record was created or changed, otherwise null.
        T result = null;
        Customer customer = this.getCustomerStore().findByIntegrationOrDocumentChecked(this.getCode(), stagingCustomer.getKey(), stagingCustomer.getSubtitle(), this.getConfig().isUsingPhone());
        // When a phone value is given and it already belongs to a different active customer found
        // by RFID, that customer's integration link is cleared, updateRfid is called with its
        // current rfid, and an update job is built for it.
        if (!FormatUtils.isEmptyText(phone)) {
            Customer customerByRfid = this.getCustomerStore().findActiveByRfid(phone);
            if (customerByRfid != null && (customer == null || !customerByRfid.getKey().equals(customer.getKey()))) {
                customerByRfid.setIntegrationLink(null);
                this.getCustomerStore().updateRfid(customerByRfid.getKey(), customerByRfid.getRfid());
                new JobSubmitter(new CustomerUpdateJob(customerByRfid.getKey(), customerByRfid.toJson4()), "pos");
            }
        }
        if (!FormatUtils.isNull(customer)) {
            // The credit limit is cleared before the copy and again after mapping, so it never
            // shows up as a difference in the JSON comparison below.
            customer.setCreditLimit(null);
            Customer before = (Customer) customer.copy();
            customer.setIntegrationLink(null);
            customer = this.mapCustomer(customer, stagingCustomer);
            customer = this.markPending(customer);
            customer.setCreditLimit(null);
            // Saves and builds an update job only on a real change; an unchanged customer leaves
            // result null, so filterValidCustomers drops it.
            if (!customer.equalsJson(before)) {
                this.getCustomerStore().save(customer);
                result = stagingCustomer;
                new JobSubmitter(new CustomerUpdateJob(customer.getKey(), customer.toJson4()), "pos");
            }
        } else {
            // No match: a new record is built from the remote data, flagged new and pending if
            // invalid, saved, and given a CustomerStoreJob.
            customer = this.mapCustomer(new Customer(), stagingCustomer);
            customer.setNewRecord(true);
            customer = this.markPending(customer);
            this.getCustomerStore().save(customer);
            result = stagingCustomer;
            new JobSubmitter(new CustomerStoreJob(customer.getKey(), customer.toJson4()), "pos");
        }
        return result;
    }

    public Double getPostpaidLimit() throws Exception {
        // Postpaid integrations report no limit (null), others 0; IntegrationSyncThread stores
        // this as limit_postpaid.
        return this.getConfig().isPostpaid() ? null : 0d;
    }

    protected Customer mapCustomer(Customer customer, T integrationData) throws Exception {
        // Applies the config to the remote data, then lets it produce the Customer through
        // unwrapRecord.
        integrationData.setSettings(this.getConfig());
        return integrationData.unwrapRecord(customer);
    }

    // The concrete customer type is taken from the subclass's first type argument.
    protected T resolveCustomer(Customer customer) throws Exception {
        // Works only when getClass() directly extends IntegrationBase with concrete arguments;
        // with an intermediate class in between, the cast or the index would not match.
        Class<T> baseClass = (Class<T>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        // Invokes the first declared constructor with no arguments, so T should declare a single
        // constructor taking none.
        T result = (T) baseClass.getDeclaredConstructors()[0].newInstance();
        result.setSettings(this.getConfig());
        return result.wrapRecord(customer);
    }

    protected Sale convertToSale(A operation) throws Exception {
        // Builds a Sale from the operation using the customer, product and combo stores, each
        // created on first use.
        operation.setSettings(this.getConfig());
        return operation.buildRequest(this.getCustomerStore(), this.getSettings(), this.getSaleStore());
    }

    // The concrete operation type is taken from the subclass's second type argument.
    protected A newSaleOperation(Sale sale, T integrationData) throws Exception {
        // Same reflection rule as resolveCustomer, reading index 1; processRequest fills the new
        // operation from the sale and customer data.
        Class<A> baseClass = (Class<A>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[1];
        A operation = (A) baseClass.getDeclaredConstructors()[0].newInstance();
        operation.setSettings(this.getConfig());
        return (A) operation.processRequest(sale, integrationData);
    }

    protected A newOrderOperation(OrderSheet orderSheet, T integrationData) throws Exception {
        // Same construction as newSaleOperation, except processResponse receives the order sheet.
        Class<A> baseClass = (Class<A>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[1];
        A operation = (A) baseClass.getDeclaredConstructors()[0].newInstance();
        operation.setSettings(this.getConfig());
        return (A) operation.processResponse(orderSheet, integrationData);
    }

    protected DataSource<Sale, TextPageFilter> listSalesPage(PageRequest<TextPageFilter> pageRequest) throws Exception {
        List<Sale> salesPage;
        // Every listing first runs syncStatus with the current epoch milliseconds.
        this.syncStatus(String.valueOf(new Date().getTime()));
        // A missing filter is replaced with an empty TextPageFilter.
        salesPage = this.findSales(FormatUtils.isNull(pageRequest.getFilter()) ? new TextPageFilter() : pageRequest.getFilter());
        // The request is rewritten to a single page holding everything: 45 sales give page 1,
        // perPage 45, limit 45; an empty result gives perPage 0.
        pageRequest.setPage(1);
        pageRequest.setPerPage(salesPage.size());
        pageRequest.setLimit(pageRequest.getPerPage());
        // The returned source ignores its arguments: search returns the captured list and count
        // its size; count(JsonModel) expects a TextPageFilter.
        return new DataSource() {
            @Override
            public List search(PageRequest pageRequest) {
                return salesPage;
            }

            public long count(TextPageFilter textPageFilter) {
                return salesPage.size();
            }

            @Override
            public long count(JsonModel filter) {
                return this.count((TextPageFilter) filter);
            }
        };
    }

    protected List<Sale> findSales(TextPageFilter filter) throws Exception {
        // Finds nothing by default, so listings stay empty unless overridden.
        return new ArrayList<>();
    }

    protected DataSource<CustomerCredit, DateRangeFilter> pageCredits(T integrationData, PageRequest<DateRangeFilter> pageRequest) throws Exception {
        // Same single-page scheme as listSalesPage but without a syncStatus call first; the filter
        // is passed to findCredits as is, even when null.
        List<CustomerCredit> creditItems = this.findCredits(integrationData, pageRequest.getFilter());
        pageRequest.setPage(1);
        pageRequest.setPerPage(creditItems.size());
        pageRequest.setLimit(pageRequest.getPerPage());
        return new DataSource() {
            @Override
            public List search(PageRequest pageRequest) {
                return creditItems;
            }

            public long count(DateRangeFilter dateRangeFilter) {
                return creditItems.size();
            }

            @Override
            public long count(JsonModel filter) {
                return this.count((DateRangeFilter) filter);
            }
        };
    }

    protected List<CustomerCredit> findCredits(T integrationData, DateRangeFilter filter) throws Exception {
        return new ArrayList<>();
    }

    /**
     * All three RFID hooks default to success, so RFID steps pass unless a subclass refuses them.
     */
    protected boolean allowRfidAdd(T integrationData) throws Exception {
        return true;
    }

    protected boolean allowRfidChange(T integrationData) throws Exception {
        return true;
    }

    protected boolean allowRfidRemove(T integrationData) throws Exception {
        return true;
    }

    protected T requireValid(T integrationData) throws IntegrationException {
        // Null passes through unchanged; only a non-null, invalid object throws.
        if (integrationData != null && !integrationData.isValid()) {
            throw this.newError("Cliente inválido para integração");
        }
        return integrationData;
    }

    protected Customer markPending(Customer customer) throws IntegrationException {
        // Does not reject: an invalid customer is flagged pendingSync and still returned; null
        // comes back as null.
        if (customer != null && !customer.isValid()) {
            customer.setPendingSync(true);
        }
        return customer;
    }

    protected A requireValidOperation(A operation) throws IntegrationException {
        // Same rule as requireValid, applied to operations.
        if (operation != null && !operation.isValid()) {
            throw this.newError("Venda inválida para integração");
        }
        return operation;
    }

    protected CustomerRepository getCustomerStore() {
        // Created on first use and reused afterwards; a subclass may assign the protected field
        // beforehand, and the three getters below work the same way.
        if (this.customerStore == null) this.customerStore = new CustomerRepository();
        return this.customerStore;
    }

    protected ProductDao getSettings() {
        if (this.settings == null) this.settings = new ProductDao();
        return this.settings;
    }

    protected ComboRepository getSaleStore() {
        if (this.saleStore == null) this.saleStore = new ComboRepository();
        return this.saleStore;
    }

    protected CacheConsumptionDao getOrderStore() {
        if (this.orderStore == null) this.orderStore = new CacheConsumptionDao();
        return this.orderStore;
    }

    private Customer findCustomerByRef(String customerRef) throws IntegrationException {
        // A null reference and an unknown one get separate messages; neither goes through
        // newError, so the type is not appended.
        if (customerRef == null) throw new IntegrationException("Referencia do cliente não pode ser nula.");
        Customer customer = this.getCustomerStore().findById(customerRef);
        if (customer == null) throw new IntegrationException("Cliente não encontrado.");
        return customer;
    }

    protected <K extends TapApiJob<K>> K prepareApiJob(K job) throws Exception {
        // Returns null for a null job or when run() reports false; settings and alias (the
        // integration type) are set before run.
        if (FormatUtils.isNull(job)) return null;
        job.setSettings(this.getConfig());
        job.setAlias(this.getType());
        boolean hasRan = job.run();
        if (!hasRan) return null;
        return job;
    }

    public <K extends TapApiJob<K>> boolean runApiJob(K job) throws Exception {
        job = this.prepareApiJob(job);
        // True only when the job ran successfully.
        return !FormatUtils.isNull(job);
    }

    // Maps operations to sales in chunks of 30, each chunk on its own thread pool; failed or null results are skipped.
    protected List<Sale> mapSalesParallel(List<A> operations, Mapper<A, Sale> mapper) {
        List<Sale> result = new ArrayList<>();
        int chunkSize = 30;
        // Example: 65 operations give ceil(65/30) = 3 chunks of 30, 30 and 5; an empty list gives
        // zero chunks, so no pool is created.
        int pageCount = (int) Math.ceil((double) operations.size() / chunkSize);
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            List<A> chunk = operations.stream().skip((long) pageIndex * chunkSize).limit(chunkSize).collect(Collectors.toList());
            // Pool size equals chunk size, so every operation in the chunk runs at the same time.
            ExecutorService executor = Executors.newFixedThreadPool(chunk.size());
            List<Future<Sale>> futures = new ArrayList<>();
            chunk.forEach(operation -> {
                futures.add(executor.submit(() -> {
                    try {
                        Sale sale = mapper.accept(operation);
                        if (FormatUtils.isNull(sale)) return null;
                        return sale;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }));
            });

            // Futures are read in submission order and each chunk is awaited before the next
            // starts, so results keep the input order minus skipped entries.
            futures.forEach(future -> {
                try {
                    Sale sale = future.get();
                    if (FormatUtils.isNull(sale)) return;
                    result.add(sale);
                } catch (Exception ignore) {
                }
            });
            // Runs once every future of the chunk has been read.
            executor.shutdown();
        }
        return result;
    }
}
