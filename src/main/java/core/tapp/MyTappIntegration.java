/*
 * Connects the local customer store, POS sales and orders to a remote tap service, where every
 * remote call is a job object built from getConfig() and started with run(). syncStatus pulls
 * remote customers, either as one ad hoc batch or page by page. filterValidCustomers then merges
 * each one into the local store and queues a "pos" job for it, and the merged list is sent back
 * through SyncCustomerJob. The overrides of IntegrationBase cast the generic
 * ConfigurableIntegration and TapOperation arguments to this package's Customer and Sale and
 * delegate to typed helpers. Sales, credit changes and reversals each become one remote job per
 * item, and list views are built as single-page in-memory DataSources.
 */
package core.tapp;

import core.model.JsonModel;
import core.data.model.customer.CustomerCredit;
import core.order.Order;
import core.order.OrderSheet;
import core.kds.model.DataSource;
import core.kds.model.DateRangeFilter;
import core.kds.model.PageRequest;
import core.kds.model.TextPageFilter;
import core.invoice.model.Payment;
import core.invoice.model.Sale;
import core.integration3.IntegrationBase;
import core.integration3.IntegrationException;
import core.integration3.tap.ConfigurableIntegration;
import core.integration3.tap.TapOperation;
import core.remote.jobs.AddCreditJob;
import core.remote.jobs.ApplyPostPaidDiscountJob;
import core.remote.jobs.ConfirmSyncJob;
import core.remote.jobs.GetAllConsumptionJob;
import core.remote.jobs.GetAllCustomersJob;
import core.remote.jobs.GetCreditDataJob;
import core.remote.jobs.GetCustomerHistoryJob;
import core.remote.jobs.GetCustomersNoSyncJob;
import core.remote.jobs.GetLimitCreditJob;
import core.remote.jobs.RemoveCreditJob;
import core.remote.jobs.ReverseSaleJob;
import core.remote.jobs.SearchConsumptionJob;
import core.remote.jobs.StoreCustomerJob;
import core.remote.jobs.StoreSaleJob;
import core.remote.jobs.SyncCustomerJob;
import core.remote.jobs.UpdateCustomerJob;
import core.mytapp.sale.CreditMovement;
import core.mytapp.sale.Customer;
import core.mytapp.sale.SalePayment;
import core.mytapp.sale.Visit;
import core.mytapp.sale2.SaleItem;
import core.jobs.api.CustomerStoreJob;
import core.jobs.api.CustomerUpdateJob;
import core.queue.JobSubmitter;
import app.system.FormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyTappIntegration extends IntegrationBase {
    @Override
    public String getType() {
        return "myTapp";
    }

    @Override
    public int syncStatus(String refreshLabel) throws Exception {
        // Any failure is captured here and rethrown before sendBatch, so nothing is sent back
        // after an error, although customers already merged stay saved locally.
        Exception exception = null;
        List<Customer> result = new ArrayList<>();

        try {
            // A non-empty label that parses to a nonzero long selects the ad hoc fetch;
            // listSalesPage passes the current time in milliseconds, so it always takes this path.
            // A null, empty or "0" label runs the paged loop, and a non-numeric label raises
            // NumberFormatException, which is caught and rethrown.
            boolean adhoc = refreshLabel != null && !refreshLabel.isEmpty()
                    && Long.parseLong(refreshLabel) != 0;

            if (adhoc) {
                List<Customer> fetched = fetchCustomers();
                result = filterValidCustomers(fetched);
            } else {
                // Pages are numbered from 1.
                int page = 1;

                // Pages are fetched until one yields no saved customers
                while (true) {
                    List<Customer> fetched = fetchCustomerPage(page);
                    List<Customer> saved = filterValidCustomers(fetched);

                    // filterValidCustomers adds every customer it handles or throws, so an empty
                    // saved list means the fetched page itself was empty.
                    if (saved.isEmpty())
                        break;

                    result.addAll(saved);
                    page++;
                }
            }
        } catch (Exception ex) {
            exception = ex;
        }

        if (exception != null)
            throw exception;

        // The count returned is the number of merged customers, whatever sendBatch reports.
        sendBatch(result);
        return result.size();
    }

    @Override
    protected List<Customer> filterValidCustomers(List list) throws Exception {
        List<Customer> result = new ArrayList<>();
        Exception exception = null;

        for (Customer customer : (List<Customer>) list) {
            try {
                core.data.model.customer.Customer other = getCustomerStore().findByIntegrationOrDocument("MYTAPP", customer.getPersonId(), customer.getSubtitle());

                // The device of the open visit (no end yet) becomes the customer's device
                if (customer.getVisits() != null)
                    for (Visit visit : customer.getVisits()) {
                        // Only the first visit whose end is null or empty counts; if no visit is
                        // open, the device id keeps the value the remote customer already had.
                        if (visit.getVisitEnd() == null || visit.getVisitEnd().isEmpty()) {
                            customer.setDeviceId(visit.getDeviceId());
                            break;
                        }
                    }

                // Looks for the active local customer that currently holds this device; the lookup
                // is skipped when there is no device.
                core.data.model.customer.Customer other2 = customer.getDeviceId() == null
                        ? null
                        : getCustomerStore().findActiveByRfid(customer.getDeviceId());

                // Release the device from another local customer still holding it
                if (other2 != null && (other == null || !other2.getKey().equals(other.getKey()))) {
                    // Runs only when the holder is a different record from the match, compared by
                    // key, so the matched customer is not stripped here. The cleared device is
                    // written to the store and queued to "pos" so the release is seen there too.
                    other2.setDeviceId(null);
                    getCustomerStore().updateRfid(other2.getKey(), other2.getDeviceId());

                    new JobSubmitter(
                            new CustomerUpdateJob(
                                    other2.getKey(),
                                    other2.toJson4()
                            ),
                            "pos"
                    );
                }

                if (other != null) {
                    // The match's device is cleared before unwrapping, so the old device does not
                    // survive unless unwrapCustomer sets one from the remote customer.
                    other.setDeviceId(null);

                    core.data.model.customer.Customer entity = unwrapCustomer(other, customer);
                    markPending(entity);
                    getCustomerStore().save(entity);

                    // The remote customer, not the local entity, is collected, because that list
                    // is what sendBatch sends back.
                    result.add(customer);

                    new JobSubmitter(
                            new CustomerUpdateJob(
                                    entity.getKey(),
                                    entity.toJson4()
                            ),
                            "pos"
                    );
                } else {
                    // New records take their source from the integration config and are created
                    // active.
                    customer.setSource(getConfig().getSource());
                    core.data.model.customer.Customer customer3 = unwrapCustomer(
                            new core.data.model.customer.Customer(),
                            customer
                    );

                    customer3.setActive(true);
                    markPending(customer3);
                    getCustomerStore().save(customer3);

                    result.add(customer);

                    new JobSubmitter(
                            new CustomerStoreJob(
                                    customer3.getKey(),
                                    customer3.toJson4()
                            ),
                            "pos"
                    );
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                exception = ex;
            }
        }

        if (exception != null)
            throw exception;

        return result;
    }

    @Override
    public Double getPostpaidLimit() throws Exception {
        // A null limit is treated as a failure and raises IntegrationException instead of
        // returning null.
        GetLimitCreditJob job = new GetLimitCreditJob(getConfig());
        job.run();

        if (job.getLimitCredit() == null)
            throw new IntegrationException("Erro ao buscar configurações crédito da integração integração MYTAPP.");

        return job.getLimitCredit();
    }

    private List<Customer> fetchCustomerPage(Integer page) throws Exception {
        GetAllCustomersJob job = new GetAllCustomersJob(getConfig(), page);
        job.run();
        return job.getCustomers();
    }

    private List<Customer> fetchCustomers() throws Exception {
        GetCustomersNoSyncJob job = new GetCustomersNoSyncJob(getConfig());
        job.run();
        return job.getCustomers();
    }

    /**
     * Sends the merged remote customers back in one job; syncStatus does not check the boolean it
     * returns.
     */
    private boolean sendBatch(List<Customer> list) throws Exception {
        return new SyncCustomerJob(getConfig(), list).run();
    }

    protected boolean applyPosSale(Sale sale, core.mytapp.sale.Sale other) throws Exception {
        // A sale holding any beer items is rejected; only general products may go through this
        // integration.
        if (!other.getBeers().isEmpty())
            throw new IntegrationException("Tipo de produto Geral requerido para integração MYTAPP.");

        // The remote store runs before adjustRequest, so when it returns false the POS sale is
        // left untouched.
        if (!new StoreSaleJob(getConfig(), other).run())
            return false;

        other.adjustRequest(sale);
        return true;
    }

    protected boolean applyOrderSale(Order order, OrderSheet sheet, core.mytapp.sale.Sale other) throws Exception {
        if (!other.getBeers().isEmpty())
            throw new IntegrationException("Tipo de produto Geral requerido para integração MYTAPP.");

        if (!new StoreSaleJob(getConfig(), other).run())
            return false;

        // Same order as applyPosSale: the order sheet is adjusted from the stored sale only after
        // a successful store.
        other.adjustResponse(sheet);
        return true;
    }

    protected String fetchRemoteId(Customer customer) throws Exception {
        // Registers the customer remotely and returns the personId reported by the job;
        // registerExternal reaches it.
        StoreCustomerJob job = new StoreCustomerJob(getConfig(), customer.toJson4());
        job.run();
        return job.getPersonId();
    }

    protected String disableCustomer(Customer customer) throws Exception {
        // The update flag is set before toJson4 serializes the customer; the personId reported by
        // the job is returned to resolveRemoteKey.
        customer.setFlagUpdate(true);
        UpdateCustomerJob job = new UpdateCustomerJob(getConfig(), customer.toJson4());
        job.run();
        return job.getPersonId();
    }

    protected boolean removeCustomer(Customer customer) throws Exception {
        // Removal always fails with IntegrationException, so removeRemote never returns normally.
        throw new IntegrationException("Não é possivel remover o cliente da integração MYTAPP.");
    }

    protected void applyConsumption(core.data.model.customer.Customer customer, Customer customer2, Sale sale) throws Exception {
        // A discount is pushed only when the sale's discount text parses to a nonzero decimal;
        // empty or unparseable text counts as zero and skips it. A false job result aborts the
        // consumption.
        if (!FormatUtils.isZeroDecimal(FormatUtils.parseDecimalOrZero(sale.getDiscountText()))) {
            core.mytapp.sale.Sale other = new core.mytapp.sale.Sale()
                    .fromOrderDetailed(
                            sale,
                            customer2,
                            false,
                            true,
                            false
                    );

            if (!new ApplyPostPaidDiscountJob(getConfig(), other).run())
                throw new IntegrationException("Erro ao adicionar desconto a venda.");
        }

        // The customer is reloaded with remote credit data first, so the check below uses the
        // fetched balance rather than the passed-in copy.
        customer2 = resolveCustomer(customer2);
        // Refuses consumption while the loaded credit is negative; a null credit object passes.
        // The error names the customer, falling back to the subtitle when the name is null.
        if (!FormatUtils.isNull(customer2.getCredit())
                && FormatUtils.isNegativeDecimal(
                FormatUtils.doubleToDecimalOrZero(customer2.getCredit().getCredit())
        )
        )
            throw new IntegrationException(
                    String.format(
                            "É necessário que o cliente %s esteja com crédito para " +
                                    "confirmar o consumo positvo para integração MYTAPP.",

                            customer2.getName() == null
                                    ? customer2.getSubtitle()
                                    : customer2.getName()
                    )
            );

        // ConfirmSyncJob takes a list, so the single customer is wrapped in one; its result is not
        // checked.
        ArrayList<Customer> customers = new ArrayList<>();
        customers.add(customer2);

        ConfirmSyncJob job = new ConfirmSyncJob(getConfig(), customers);
        job.run();
    }

    protected boolean addCredit(CustomerCredit credit, Customer customer) throws Exception {
        // A device id is required before any job runs; null or empty throws at once.
        if (customer.getDeviceId() == null || customer.getDeviceId().isEmpty())
            throw new IntegrationException("É necessário RFID para adicionar crédito pela integração MYTAPP.");

        // Sends one AddCreditJob per payment, in order, and stops at the first false. With two
        // payments where the second fails, the first stays credited remotely and false is
        // returned.
        for (Payment payment : credit.getPayments()) {
            AddCreditJob job = new AddCreditJob(getConfig(),
                    new SalePayment().fillFrom(
                            payment,
                            customer,
                            credit.getDescription(),
                            false
                    )
            );

            if (!job.run())
                return false;
        }

        return true;
    }

    protected boolean removeCredit(CustomerCredit credit, Customer customer) throws Exception {
        // Mirrors addCredit, except that fillFrom gets true here instead of false when building
        // each payment.
        if (customer.getDeviceId() == null || customer.getDeviceId().isEmpty())
            throw new IntegrationException("É necessário RFID para remover crédito pela integração MYTAPP.");

        for (Payment payment : credit.getPayments()) {
            RemoveCreditJob job = new RemoveCreditJob(getConfig(),
                    new SalePayment().fillFrom(
                            payment,
                            customer,
                            credit.getDescription(),
                            true
                    )
            );

            if (!job.run())
                return false;
        }

        return true;
    }

    protected Customer resolveCustomer(Customer customer) throws Exception {
        // The returned customer replaces the argument in applyConsumption and resolveBaseEntity.
        GetCreditDataJob job = new GetCreditDataJob(getConfig(), customer);
        job.run();
        return job.getCustomer();
    }

    @Override
    protected DataSource listSalesPage(PageRequest pager) throws Exception {
        // Refreshes customers first with a nonzero time label, which selects the ad hoc fetch; its
        // exceptions propagate and abort the listing.
        syncStatus(String.valueOf(new Date().getTime()));
        TextPageFilter filter = (TextPageFilter) pager.getFilter();
        List<core.mytapp.sale.Sale> sales;

        // Without filter text every consumption is listed, otherwise the text is sent as a search
        // term.
        if (filter == null || filter.getText() == null || filter.getText().isEmpty())
            sales = fetchProducts();
        else sales = fetchProductsByGroup(filter.getText());

        List<Sale> result = new ArrayList<>();
        sales.forEach(c -> result.add(toPosSale(c)));

        // The whole result is one page: page 1, with perPage and limit set to the item count. The
        // returned DataSource ignores its page request and filter and always returns the full
        // list, and its count is the list size.
        pager.setPage(1);
        pager.setPerPage(result.size());
        pager.setLimit(pager.getPerPage());

        return new DataSource() {
            @Override
            public List search(PageRequest pageRequest) {
                return result;
            }

            public long count(TextPageFilter lookupInfo) {
                return result.size();
            }

            @Override
            public long count(JsonModel model) {
                return count((TextPageFilter) model);
            }
        };
    }

    protected
    DataSource<CustomerCredit, DateRangeFilter> createCustomerPage(Customer customer, PageRequest<DateRangeFilter> pager) throws Exception {
        // Each remote credit movement is converted against the given customer; the pager is then
        // collapsed to one page in the same way as listSalesPage.
        GetCustomerHistoryJob job = new GetCustomerHistoryJob(getConfig(), customer);
        job.run();

        List result = new ArrayList<>();
        for (CreditMovement other : job.getMovements())
            result.add(other.toMovement(customer));

        pager.setPage(1);
        pager.setPerPage(result.size());
        pager.setLimit(pager.getPerPage());

        return new DataSource() {
            @Override
            public List search(PageRequest pageRequest) {
                return result;
            }

            public long count(DateRangeFilter lookupInfo) {
                return result.size();
            }

            @Override
            public long count(JsonModel model) {
                return count((DateRangeFilter) model);
            }
        };
    }

    protected List<core.mytapp.sale.Sale> fetchProducts() throws Exception {
        GetAllConsumptionJob allConsumptionJob = new GetAllConsumptionJob(getConfig());
        allConsumptionJob.run();
        return allConsumptionJob.getSales();
    }

    protected List<core.mytapp.sale.Sale> fetchProductsByGroup(String term) throws Exception {
        SearchConsumptionJob searchConsumptionJob = new SearchConsumptionJob(getConfig(), term);
        searchConsumptionJob.run();
        return searchConsumptionJob.getSales();
    }

    /**
     * Reverses every product item and then every beer item with its own ReverseSaleJob, keyed by
     * salesId. A false run marks the result false but continues. An IntegrationException is
     * printed and its message kept, and the last kept message is rethrown after all items have
     * been tried. Other exceptions propagate immediately.
     */
    public boolean reverseSale(core.mytapp.sale.Sale entity, String reason) throws Exception {
        boolean result = true;
        List<SaleItem> items = new ArrayList<>();
        items.addAll(entity.getProducts());
        items.addAll(entity.getBeers());

        String message = null;

        for (SaleItem other : items) {
            try {
                ReverseSaleJob job = new ReverseSaleJob(getConfig(), other.getSalesId(), reason);
                if (!job.run())
                    result = false;
            } catch (IntegrationException ex) {
                ex.printStackTrace();
                message = ex.getMessage();
            }
        }

        if (message != null)
            throw new IntegrationException(message);

        return result;
    }

    /**
     * allowCreate, allowUpdate and allowDelete all return true, so adding, changing and removing
     * RFID are always permitted.
     */
    protected boolean allowCreate(Customer customer) throws Exception {
        return true;
    }

    protected boolean allowUpdate(Customer customer) throws Exception {
        return true;
    }

    protected boolean allowDelete(Customer customer) throws Exception {
        return true;
    }

    /**
     * Copies the remote customer into the given local record through unwrapRecord; used for both
     * new and existing local customers.
     */
    protected core.data.model.customer.Customer unwrapCustomer(core.data.model.customer.Customer local, Customer customer) throws Exception {
        return customer.unwrapRecord(local);
    }

    protected Customer wrapCustomer(core.data.model.customer.Customer other) throws Exception {
        return new Customer().fillFrom(other);
    }

    protected core.mytapp.sale.Sale toSale(OrderSheet cart, Customer customer) throws Exception {
        return new core.mytapp.sale.Sale().processResponse(cart, customer);
    }

    protected core.mytapp.sale.Sale fromSale(Sale sale, Customer customer) throws Exception {
        // Customer attributes follow the config's isSyncAttributes setting.
        return new core.mytapp.sale.Sale().fromOrder(
                sale,
                customer,
                getConfig().isSyncAttributes()
        );
    }

    protected Sale toPosSale(core.mytapp.sale.Sale entity) {
        return entity.buildRequest(
                getCustomerStore(),
                getSettings(),
                getSaleStore()
        );
    }

    /**
     * Each override from here on casts its generic argument to this package's Customer or Sale, so
     * any other type raises ClassCastException.
     */
    @Override
    protected boolean allowRfidRemove(ConfigurableIntegration integration) throws Exception {
        return allowDelete((Customer) integration);
    }

    @Override
    protected boolean allowRfidChange(ConfigurableIntegration integration) throws Exception {
        return allowUpdate((Customer) integration);
    }

    @Override
    protected boolean allowRfidAdd(ConfigurableIntegration integration) throws Exception {
        return allowCreate((Customer) integration);
    }

    @Override
    protected DataSource pageCredits(ConfigurableIntegration integration, PageRequest pager) throws Exception {
        return createCustomerPage((Customer) integration, pager);
    }

    @Override
    protected TapOperation newOrderOperation(OrderSheet cart, ConfigurableIntegration integration) throws Exception {
        return toSale(cart, (Customer) integration);
    }

    @Override
    protected TapOperation newSaleOperation(Sale sale, ConfigurableIntegration integration) throws Exception {
        return fromSale(sale, (Customer) integration);
    }

    @Override
    protected Sale convertToSale(TapOperation entity) throws Exception {
        return toPosSale((core.mytapp.sale.Sale) entity);
    }

    @Override
    protected ConfigurableIntegration resolveCustomer(core.data.model.customer.Customer other) throws Exception {
        return wrapCustomer(other);
    }

    @Override
    protected core.data.model.customer.Customer mapCustomer(core.data.model.customer.Customer local, ConfigurableIntegration integration) throws Exception {
        return unwrapCustomer(local, (Customer) integration);
    }

    @Override
    protected void applyConsumption(core.data.model.customer.Customer customer, ConfigurableIntegration integration, Sale sale) throws Exception {
        applyConsumption(customer, (Customer) integration, sale);
    }

    @Override
    public boolean cancelRemote(TapOperation integration, String reason) throws Exception {
        return reverseSale((core.mytapp.sale.Sale) integration, reason);
    }

    @Override
    protected boolean attachOrder(Order order, OrderSheet cart, TapOperation entity) throws Exception {
        return applyOrderSale(order, cart, (core.mytapp.sale.Sale) entity);
    }

    @Override
    protected boolean attachSale(Sale sale, TapOperation entity) throws Exception {
        return applyPosSale(sale, (core.mytapp.sale.Sale) entity);
    }

    @Override
    protected boolean removeCredit(CustomerCredit credit, ConfigurableIntegration integration) throws Exception {
        return removeCredit(credit, (Customer) integration);
    }

    @Override
    protected boolean addCredit(CustomerCredit credit, ConfigurableIntegration integration) throws Exception {
        return addCredit(credit, (Customer) integration);
    }

    @Override
    protected ConfigurableIntegration resolveBaseEntity(ConfigurableIntegration customer2) throws Exception {
        // Reloads the customer with its remote credit data rather than returning the argument.
        return resolveCustomer((Customer) customer2);
    }

    @Override
    protected boolean removeRemote(ConfigurableIntegration integration) throws Exception {
        return removeCustomer((Customer) integration);
    }

    @Override
    protected String resolveRemoteKey(ConfigurableIntegration integration) throws Exception {
        // The remote key is obtained by sending the customer through the update job in
        // disableCustomer.
        return disableCustomer((Customer) integration);
    }

    @Override
    protected String registerExternal(ConfigurableIntegration integration) throws Exception {
        return fetchRemoteId((Customer) integration);
    }
}
