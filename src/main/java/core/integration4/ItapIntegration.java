/*
 * Connects the point of sale to the iTap service, where each remote call is a job built from the
 * integration config, and the IntegrationBase overrides map iTap customers and sales to local
 * records. syncStatus pages through remote customers until an empty page comes back.
 * filterValidCustomers upserts each customer into the local store and moves RFIDs between
 * customers, and finishSync reports the collected list through SyncCustomerJob. Sales and orders
 * are stored with StoreSaleJob, and credit changes run one job per payment. Sale and credit
 * listings come back as single in-memory pages, and listSalesPage runs a sync before listing.
 */
package core.integration4;

import app.system.FormatUtils;
import core.data.model.customer.CustomerCredit;
import core.kds.model.DataSource;
import core.kds.model.DateRangeFilter;
import core.kds.model.PageRequest;
import core.kds.model.TextPageFilter;
import core.order.Order;
import core.order.OrderSheet;
import core.integration3.IntegrationBase;
import core.integration3.IntegrationException;
import core.itap.jobs.AddCreditJob;
import core.itap.jobs.ConfirmConsumptionJob;
import core.itap.jobs.GetAllConsumptionJob;
import core.itap.jobs.GetAllCustomersJob;
import core.itap.jobs.GetConsumptionJob;
import core.itap.jobs.GetCreditDataJob;
import core.itap.jobs.GetCustomerHistoryJob;
import core.itap.jobs.GetCustomersNoSyncJob;
import core.itap.jobs.RemoveCreditJob;
import core.itap.jobs.ReversalSaleJob;
import core.itap.jobs.StoreCustomerJob;
import core.itap.jobs.StoreSaleJob;
import core.itap.jobs.SyncCustomerJob;
import core.itap.jobs.UpdateCustomerJob;
import core.itap.sale.CreditMovement;
import core.itap.sale.Customer;
import core.itap.sale.Payment;
import core.itap.sale.Sale;
import core.itap.sale.Visit;
import core.integration3.itap.sale.item.SaleItem;
import core.jobs.api.CustomerStoreJob;
import core.jobs.api.CustomerUpdateJob;
import core.queue.JobSubmitter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ItapIntegration extends IntegrationBase<Customer, Sale> {

    @Override
    public String getType() {
        return "iTap";
    }

    /**
     * A missing, empty or zero level pages through all remote customers. Any other number selects
     * the job for customers not yet synced, so a non-numeric level fails in Long.parseLong. Each
     * page is upserted locally before the emptiness check, and the loop ends at the first empty
     * page. Any failure is rethrown before finishSync, so a failed run reports nothing back.
     * Returns how many customers were fetched.
     */
    @Override
    public int syncStatus(String level) throws Exception {

        Exception exception = null;

        List<Customer> customers = new ArrayList<>();

        try {
            for(int page = 0; ; page++) {
                List<Customer> pendingCustomers;

                if(level == null || level.isEmpty() || Long.parseLong(level) == 0) {
                    pendingCustomers = this.fetchCustomersPage(page);
                } else {
                    pendingCustomers = this.fetchConsumptionsPage(page);
                }

                this.filterValidCustomers(pendingCustomers);
                if(pendingCustomers.isEmpty()) {
                    break;
                }

                customers.addAll(pendingCustomers);
            }
        } catch(Exception e) {
            exception = e;
        }

        if(exception != null) {
            throw exception;
        }

        this.finishSync(customers);

        return customers.size();
    }

    /**
     * Upserts each remote customer into the local store, matched by its iTap person id or by its
     * subtitle as document. A failure on one customer is printed and kept while the rest are still
     * processed. The last failure is then rethrown, so the synced list is returned only when none
     * failed.
     */
    @Override
    protected List filterValidCustomers(List list) throws Exception {
        List<Customer> synced = new ArrayList<>();

        Exception exception = null;

        for(Customer customer : (Iterable<Customer>) list) {
            try {
                core.data.model.customer.Customer sCustomer =
                    this.getCustomerStore()
                        .findByIntegrationOrDocument(
                            "ITAP", customer.getPersonId(), customer.getSubtitle()
                        );

                // Use the RFID of the first visit that has not ended
                if(customer.getVisits() != null) {
                    // A visit counts as open when its end is null or empty. When no visit is open,
                    // the customer keeps the device id it arrived with.
                    for(Visit visit : customer.getVisits()) {
                        if(visit.getVisitEnd() != null && !visit.getVisitEnd().isEmpty()) {
                            continue;
                        }

                        customer.setDeviceId(visit.getDeviceId());

                        break;
                    }
                }

                // An RFID may belong to only one active local customer. If a customer other than
                // the matched one holds it, that customer's RFID is cleared in the store and a
                // CustomerUpdateJob is submitted with the "pos" target.
                if(customer.getDeviceId() != null) {
                    core.data.model.customer.Customer customerRfid =
                        this.getCustomerStore()
                            .findActiveByRfid(customer.getDeviceId());

                    if(customerRfid != null && (
                        sCustomer == null || !customerRfid.getKey().equals(sCustomer.getKey())
                    )) {
                        customerRfid.setRfid(null);

                        this.getCustomerStore()
                            .updateRfid(
                                customerRfid.getKey(),
                                customerRfid.getRfid()
                            );

                        new JobSubmitter(
                            new CustomerUpdateJob(customerRfid.getKey(), customerRfid.toJson4()), "pos"
                        );
                    }
                }

                // The existing record's RFID is cleared before mapping, so no stale RFID survives
                // unless the mapping sets one again. The record is then marked pending, saved and
                // sent to "pos" as an update.
                if(sCustomer != null) {
                    sCustomer.setRfid(null);
                    sCustomer = this.mapCustomer(sCustomer, customer);

                    this.markPending(sCustomer);

                    this.getCustomerStore().save(sCustomer);

                    synced.add(customer);

                    new JobSubmitter(
                        new CustomerUpdateJob(sCustomer.getKey(), sCustomer.toJson4()), "pos"
                    );

                    continue;
                }

                // An unmatched customer becomes a new local record tagged with the configured
                // source and marked synced. It is sent to "pos" through a store job rather than an
                // update job.
                customer.setSource(this.getConfig().getSource());
                sCustomer = this.mapCustomer(new core.data.model.customer.Customer(), customer);
                sCustomer.setSynced(true);

                this.markPending(sCustomer);

                this.getCustomerStore().save(sCustomer);

                synced.add(customer);

                new JobSubmitter(
                    new CustomerStoreJob(sCustomer.getKey(), sCustomer.toJson4()), "pos"
                );
            } catch(Exception e) {
                e.printStackTrace();
                exception = e;
            }
        }

        if(exception != null) {
            throw exception;
        }

        return synced;
    }

    private List<Customer> fetchCustomersPage(Integer page) throws Exception {
        GetAllCustomersJob job = new GetAllCustomersJob(this.getConfig(), page);
        job.run();

        return job.getCustomers();
    }

    private List<Customer> fetchConsumptionsPage(Integer page) throws Exception {
        GetCustomersNoSyncJob job = new GetCustomersNoSyncJob(this.getConfig(), page);
        job.run();

        return job.getCustomers();
    }

    /**
     * Reports the whole collected list in one job call; syncStatus ignores the returned result.
     */
    private boolean finishSync(List<Customer> customers) throws Exception {
        return new SyncCustomerJob(this.getConfig(), customers).run();
    }

    /**
     * Only general products are accepted, so any beer item rejects the sale with an
     * IntegrationException. When StoreSaleJob reports failure, false is returned and adjustRequest
     * is not applied to the invoice sale.
     */
    @Override
    protected boolean attachSale(core.invoice.model.Sale sale, Sale order) throws Exception {
        if(!order.getBeers().isEmpty()) {
            throw new IntegrationException("Tipo de produto Geral requerido para integração ITAP.");
        }

        if(!new StoreSaleJob(this.getConfig(), order).run()) {
            return false;
        }

        order.adjustRequest(sale);

        return true;
    }

    /**
     * Follows the same rules as attachSale, but a successful store adjusts the order sheet through
     * adjustResponse.
     */
    @Override
    protected boolean attachOrder(
        Order order, OrderSheet sheet, Sale request
    ) throws Exception {
        if(!request.getBeers().isEmpty()) {
            throw new IntegrationException("Tipo de produto Geral requerido para integração ITAP.");
        }

        if(!new StoreSaleJob(this.getConfig(), request).run()) {
            return false;
        }

        request.adjustResponse(sheet);

        return true;
    }

    /**
     * Creates the customer remotely from its JSON form and returns the person id the job reports.
     */
    @Override
    protected String registerExternal(Customer customer) throws Exception {
        StoreCustomerJob job = new StoreCustomerJob(this.getConfig(), customer.toJson4());
        job.run();

        return job.getPersonId();
    }

    /**
     * Sets the update flag before serializing, so the JSON that UpdateCustomerJob sends carries
     * it.
     */
    @Override
    protected String resolveRemoteKey(Customer customer) throws Exception {
        customer.setFlagUpdate(true);

        UpdateCustomerJob job = new UpdateCustomerJob(this.getConfig(), customer.toJson4());
        job.run();

        return job.getPersonId();
    }

    /**
     * Removal is not supported for iTap and always throws.
     */
    @Override
    protected boolean removeRemote(Customer customer) throws Exception {
        throw
            new IntegrationException(
                "Não é possivel remover o cliente da integração ITAP."
            );
    }

    /**
     * Works on freshly fetched credit data rather than the request object itself. A negative
     * credit balance blocks confirmation with a message naming the customer, or using its subtitle
     * when the name is null. A missing credit object lets confirmation through, and the
     * confirmation job receives a one-element list.
     */
    @Override
    protected void applyConsumption(
        core.data.model.customer.Customer customer, Customer request, core.invoice.model.Sale sale
    ) throws Exception {
        Customer iCustomer = this.resolveBaseEntity(request);

        if(!FormatUtils.isNull(iCustomer.getCredit()) &&
            FormatUtils.isNegativeDecimal(
                FormatUtils.doubleToDecimal(
                    iCustomer.getCredit().getCredit()
                )
            )
        ) {
            throw
                new IntegrationException(
                    String.format(
                        "É necessário que o cliente %s esteja com crédito para confirmar o consumo positvo para integração ITAP.",
                        iCustomer.getName() == null ? iCustomer.getSubtitle() : iCustomer.getName()
                    )
                );
        }

        List<Customer> customers = new ArrayList<>();
        customers.add(iCustomer);

        new ConfirmConsumptionJob(this.getConfig(), customers).run();
    }

    /**
     * Requires an RFID device id. Each checkout payment becomes one AddCreditJob, and the first
     * job that reports failure stops the loop and returns false. Payments already sent are not
     * undone here. The false passed to fillFromCheckout is the flag that removeCredit sets to
     * true.
     */
    @Override
    protected boolean addCredit(
        CustomerCredit data, Customer customer
    ) throws Exception {
        if(customer.getDeviceId() == null ||
            customer.getDeviceId().isEmpty()
        ) {
            throw
                new IntegrationException(
                    "É necessário RFID para adicionar crédito pela integração ITAP."
                );
        }

        for(core.invoice.model.Payment payment : data.getPayments()) {
            if(!new AddCreditJob(
                this.getConfig(),
                new Payment().fillFromCheckout(
                    payment, customer, data.getDescription(), false
                )
            ).run()) return false;
        }

        return true;
    }

    /**
     * Mirrors addCredit, using RemoveCreditJob and passing true as the fillFromCheckout flag.
     */
    @Override
    protected boolean removeCredit(
        CustomerCredit data, Customer customer
    ) throws Exception {
        if(customer.getDeviceId() == null ||
            customer.getDeviceId().isEmpty()
        ) {
            throw
                new IntegrationException(
                    "É necessário RFID para remover crédito pela integração ITAP."
                );
        }

        for(core.invoice.model.Payment payment : data.getPayments()) {
            if(!new RemoveCreditJob(
                this.getConfig(),
                new Payment().fillFromCheckout(
                    payment, customer, data.getDescription(), true
                )
            ).run()) return false;
        }

        return true;
    }

    @Override
    protected Customer resolveBaseEntity(Customer customer) throws Exception {
        GetCreditDataJob job = new GetCreditDataJob(this.getConfig(), customer);
        job.run();

        return job.getCustomer();
    }

    /**
     * Runs a sync first, passing the current epoch milliseconds as level. That value is non-zero,
     * so syncStatus takes the not-yet-synced pages. An empty filter text lists every consumption;
     * otherwise the text is sent as the consumption id. The request is rewritten to page 1 with
     * perPage and limit equal to the result size, and the returned source ignores its arguments,
     * so callers see one page holding everything.
     */
    @Override
    protected DataSource listSalesPage(PageRequest request) throws Exception {
        this.syncStatus(String.valueOf(new Date().getTime()));

        TextPageFilter filter =
            (TextPageFilter) request.getFilter();

        List<Sale> sales;

        if(filter == null || filter.getText() == null || filter.getText().isEmpty()) {
            sales = this.fetchAllConsumptions();
        } else {
            sales = this.fetchConsumptions(filter.getText());
        }

        final List<core.invoice.model.Sale> paginated = new ArrayList<>();

        sales.forEach(
            sale -> paginated.add(this.convertToSale(sale))
        );

        request.setPage(1);
        request.setPerPage(paginated.size());
        request.setLimit(request.getPerPage());

        return new DataSource<core.invoice.model.Sale, TextPageFilter>() {

            @Override
            public List search(PageRequest pageRequest) {
                return paginated;
            }

            @Override
            public long count(TextPageFilter sourceFilter) {
                return paginated.size();
            }
        };
    }

    /**
     * Loads the customer's whole movement history and converts each movement into a credit record.
     * As in listSalesPage, the request becomes a single page, and search and count ignore the date
     * range.
     */
    @Override
    protected DataSource<CustomerCredit, DateRangeFilter> pageCredits(
        Customer customer, PageRequest<DateRangeFilter> request
    ) throws Exception {
        GetCustomerHistoryJob job = new GetCustomerHistoryJob(this.getConfig(), customer);
        job.run();

        final List<CustomerCredit> movements = new ArrayList<>();

        for(CreditMovement movement : job.getMoviments()) {
            movements.add(
                movement.toMovement(customer)
            );
        }

        request.setPage(1);
        request.setPerPage(movements.size());
        request.setLimit(request.getPerPage());

        return new DataSource<CustomerCredit, DateRangeFilter>() {
            @Override
            public List search(PageRequest pageRequest) {
                return movements;
            }

            @Override
            public long count(DateRangeFilter dateRangeFilter) {
                return movements.size();
            }
        };
    }

    protected List<Sale> fetchAllConsumptions() throws Exception {
        GetAllConsumptionJob job = new GetAllConsumptionJob(this.getConfig());
        job.run();

        return job.getSales();
    }

    protected List<Sale> fetchConsumptions(String id) throws Exception {
        GetConsumptionJob job = new GetConsumptionJob(this.getConfig(), id);
        job.run();

        return job.getSales();
    }

    /**
     * Reverses each product and beer item by its sales id. A job that returns false marks the
     * cancellation as failed, but the loop continues. An IntegrationException is printed and
     * remembered so the remaining items are still tried, and the last such message is rethrown
     * after the loop. Other exception types end the loop at once.
     */
    @Override
    public boolean cancelRemote(Sale sale, String message) throws Exception {
        boolean canceled = true;

        List<SaleItem> items = new ArrayList<>();
        items.addAll(sale.getProducts());
        items.addAll(sale.getBeers());

        String pending = null;

        for(SaleItem item : items) {
            try {
                ReversalSaleJob job =
                    new ReversalSaleJob(
                        this.getConfig(),
                        item.getSalesId(), message
                    );

                if(!job.run()) {
                    canceled = false;
                }
            } catch(IntegrationException e) {
                e.printStackTrace();
                pending = e.getMessage();
            }
        }

        if(pending != null) {
            throw new IntegrationException(pending);
        }

        return canceled;
    }

    /**
     * All three RFID permission checks return true, so iTap customers can always add, change or
     * remove an RFID.
     */
    @Override
    protected boolean allowRfidAdd(Customer customer) throws Exception {
        return true;
    }

    @Override
    protected boolean allowRfidChange(Customer customer) throws Exception {
        return true;
    }

    @Override
    protected boolean allowRfidRemove(Customer customer) throws Exception {
        return true;
    }

    /**
     * Copies the iTap customer's data into the given local record through unwrapRecord.
     */
    @Override
    protected core.data.model.customer.Customer mapCustomer(
        core.data.model.customer.Customer customer, Customer request
    ) throws Exception {
        return request.unwrapRecord(customer);
    }

    @Override
    protected Customer resolveCustomer(core.data.model.customer.Customer customer) throws Exception {
        return new Customer().wrapRecord(customer);
    }

    @Override
    protected Sale newSaleOperation(
        core.invoice.model.Sale sale, Customer customer
    ) throws Exception {
        return new Sale().processRequest(sale, customer);
    }

    @Override
    protected Sale newOrderOperation(
        OrderSheet sheet, Customer customer
    ) throws Exception {
        return new Sale().processResponse(sheet, customer);
    }

    /**
     * Converts an iTap sale into an invoice sale, handing it the customer store, settings and sale
     * store.
     */
    @Override
    protected core.invoice.model.Sale convertToSale(Sale request) {
        return request.buildRequest(
            this.getCustomerStore(), this.getSettings(), this.getSaleStore()
        );
    }
}
