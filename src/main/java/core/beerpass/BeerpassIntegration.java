/*
 * Connects the local customer, order and sale stores to the remote Beerpass service, running one
 * job object for each remote call. syncStatus pulls remote customers and merges each one into a
 * local record. It moves any RFID held by another local customer, saves the record, queues a POS
 * job, and pushes the synced list back in a finally block. Sale listing fetches consumption pages,
 * merges them by key, converts them to local Sale records and saves each one to the order store.
 * Credit changes send one remote payment for each local payment entry.
 */
package core.beerpass;

import core.model.JsonModel;
import core.data.model.customer.CustomerCredit;
import core.invoice.model.Sale;
import core.order.Order;
import core.order.OrderSheet;
import core.kds.model.DataSource;
import core.kds.model.DateRangeFilter;
import core.kds.model.PageRequest;
import core.kds.model.TextPageFilter;
import core.integration3.IntegrationBase;
import core.integration3.IntegrationException;
import core.beerpass.api.jobs.AddCreditJob;
import core.beerpass.api.jobs.ConfirmSyncJob;
import core.beerpass.api.jobs.GetAllConsumptionJob;
import core.beerpass.api.jobs.GetAllCustomersJob;
import core.beerpass.api.jobs.GetAllCustomersNoSyncJob;
import core.beerpass.api.jobs.GetCustomerCreditJob;
import core.beerpass.api.jobs.GetCustomerHistoryJob;
import core.beerpass.api.jobs.RemoveCreditJob;
import core.beerpass.api.jobs.ReverseSaleJob;
import core.beerpass.api.jobs.SearchConsumptionJob;
import core.beerpass.api.jobs.StoreCustomerJob;
import core.beerpass.api.jobs.StoreSaleJob;
import core.beerpass.api.jobs.SyncCustomerJob;
import core.beerpass.api.jobs.UpdateCustomerJob;
import core.beerpass.model.Customer;
import core.beerpass.model.Movement;
import core.beerpass.model.Payment;
import core.beerpass.model.Visit;
import core.beerpass.model.sale.SaleProduct;
import core.jobs.api.CustomerStoreJob;
import core.jobs.api.CustomerUpdateJob;
import core.queue.JobSubmitter;
import app.system.FormatUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BeerpassIntegration extends IntegrationBase<Customer, core.beerpass.model.Sale> {
    @Override
    public String getType() {
        return "Beerpass";
    }

    @Override
    public int syncStatus(String version) throws Exception {
        List<Customer> customers;
        String message = null;
        List<Customer> syncList = new ArrayList<>();
        try {
            // A null, empty or zero version loads the full customer list, and any other number
            // loads only changed customers. A version that is not numeric makes parseLong throw
            // before any customer is touched, so nothing is pushed.
            if (version == null || version.isEmpty() || Long.parseLong(version) == 0)
                customers = loadPendingCustomers();
            else
                customers = loadChangedCustomers();
            for (Customer customer : customers) {
                try {
                    // Looks up the local record by the Beerpass person id and the subtitle. A null
                    // result sends the customer down the create branch below.
                    core.data.model.customer.Customer customerData = getCustomerStore().findByIntegrationOrDocument("BEERPASS", customer.getPersonId(), customer.getSubtitle());

                    // Usa o RFID da visita ainda em aberto
                    if (customer.getVisits() != null)
                        for (Visit line : customer.getVisits()) {
                            // The first visit whose end is null or empty supplies the device id.
                            // If no visit is open, the device id already on the remote record is
                            // kept.
                            if (line.getVisitEnd() == null || line.getVisitEnd().isEmpty()) {
                                customer.setDeviceId(line.getDeviceId());
                                break;
                            }
                        }

                    if (customer.getDeviceId() != null) {
                        //Verifica se o RFID esta associado a outro cliente diferente do que esta sendo sincronizado
                        core.data.model.customer.Customer oldCustomerRfid = getCustomerStore().findActiveByRfid(customer.getDeviceId());
                        // The tag is taken from another local customer only when that customer
                        // differs from the matched one, or when there is no local match yet. Its
                        // RFID is cleared in the store and a POS update job is queued, so the tag
                        // stays only with the customer being synced.
                        if (oldCustomerRfid != null && (customerData == null || !oldCustomerRfid.getKey().equals(customerData.getKey()))) {
                            oldCustomerRfid.setRfid(null);
                            getCustomerStore().updateRfid(oldCustomerRfid.getKey(), oldCustomerRfid.getRfid());
                            new JobSubmitter(new CustomerUpdateJob(oldCustomerRfid.getKey(), oldCustomerRfid.toJson4()), "pos");
                        }
                    }
                    if (customerData != null) { // Atualiza o cliente ja existente
                        // The local RFID is cleared before merging, so an old tag is not kept
                        // unless the merge sets one again.
                        customerData.setRfid(null);

                        customerData = attachSale(customerData, customer);

                        markPending(customerData);

                        getCustomerStore().save(customerData);

                        // Only customers saved without an IntegrationException reach syncList. A
                        // failing customer is skipped, and its message is kept for the end of the
                        // loop.
                        syncList.add(customer);

                        new JobSubmitter(new CustomerUpdateJob(customerData.getKey(), customerData.toJson4()), "pos");
                    } else { // Cria o cliente vindo do Beerpass
                        // A new local record gets the configured source and is flagged as
                        // imported. A store job is queued for it instead of an update job.
                        customer.setSource(getConfig().getSource());
                        customerData = new core.data.model.customer.Customer();
                        customerData = attachSale(customerData, customer);

                        customerData.setImported(true);

                        markPending(customerData);

                        getCustomerStore().save(customerData);

                        syncList.add(customer);

                        new JobSubmitter(new CustomerStoreJob(customerData.getKey(), customerData.toJson4()), "pos");
                    }
                } catch (IntegrationException e) {
                    e.printStackTrace();
                    message = e.getMessage();
                }
            }
        } finally {
            // The push runs in finally, so customers already saved are still confirmed remotely
            // when a later one throws an exception other than IntegrationException. The boolean
            // result of the push is ignored.
            if (!syncList.isEmpty())
                pushCustomers(syncList);
        }
        // Only the last failure message is reported, and only after every customer has been tried.
        // Otherwise the number of customers synced is returned.
        if (message != null)
            throw new IntegrationException(message);
        return syncList.size();
    }

    /**
     * The remote customer's unwrapRecord merges its data into the given local record and returns
     * the record that is saved.
     */
    protected core.data.model.customer.Customer attachSale(core.data.model.customer.Customer customer, Customer tap) throws Exception{
        return tap.unwrapRecord(customer);
    }

    private List<Customer> loadPendingCustomers() throws Exception {
        GetAllCustomersJob job = new GetAllCustomersJob(getConfig());
        job.run();
        return job.getCustomers();
    }

    private List<Customer> loadChangedCustomers() throws Exception {
        GetAllCustomersNoSyncJob job = new GetAllCustomersNoSyncJob(getConfig());
        job.run();
        return job.getCustomers();
    }

    private boolean pushCustomers(List<Customer> customers) throws Exception {
        return new SyncCustomerJob(getConfig(), customers).run();
    }

    @Override
    protected boolean attachSale(Sale sale, core.beerpass.model.Sale saleProduct) throws Exception {
        // Sales that carry beer items are rejected. The local sale is adjusted only when
        // StoreSaleJob reports success.
        if(!saleProduct.getBeer().isEmpty())
            throw new IntegrationException("Tipo de produto Geral requerido para integração BEERPASS.");

        boolean response = new StoreSaleJob(getConfig(), saleProduct).run();
        if(response)
            saleProduct.adjustRequest(sale);
        return response;
    }

    @Override
    protected boolean attachOrder(Order order, OrderSheet sheet, core.beerpass.model.Sale product) throws Exception {
        // Applies the same beer-item rule as the sale variant above, but on success the adjustment
        // is written into the order sheet.
        if(!product.getBeer().isEmpty())
            throw new IntegrationException("Tipo de produto Geral requerido para integração BEERPASS.");

        boolean response = new StoreSaleJob(getConfig(), product).run();
        if(response)
            product.adjustResponse(sheet);
        return response;
    }

    @Override
    protected String registerExternal(Customer customer) throws Exception {
        StoreCustomerJob storeJob = new StoreCustomerJob(getConfig(), customer.toJson4());
        storeJob.run();

        return storeJob.getPersonId();
    }

    @Override
    protected String resolveRemoteKey(Customer customer) throws Exception {
        // The update flag is set before serializing, so the JSON sent carries it. The returned key
        // is the person id reported back by the update job.
        customer.setFlagUpdate(true);
        UpdateCustomerJob updateJob = new UpdateCustomerJob(getConfig(), customer.toJson4());
        updateJob.run();

        return updateJob.getPersonId();
    }

    @Override
    protected boolean removeRemote(Customer customer) throws Exception {
        // Removing a customer always fails for this integration.
        throw new IntegrationException("Não é possivel remover o cliente da integração BEERPASS.");
    }

    protected void applyConsumption(core.data.model.customer.Customer customerData, Customer customer, Sale sale) throws Exception {
        // A discount that parses to a non-zero value is sent back to the customer as credit before
        // the consumption is confirmed. If that credit call fails, nothing is confirmed and the
        // local sale is kept.
        if(!FormatUtils.isZeroDecimal(FormatUtils.parseDecimalOrZero(sale.getDiscountText()))){
            core.beerpass.model.Sale saleCanceled = newSaleOperation(sale, customer);
            Payment payment = new Payment().fromDiscount(saleCanceled);

            if(!new AddCreditJob(getConfig(), payment).run()) // Manda Saldo de volta
                throw new IntegrationException("Erro ao adicionar desconto a venda.");
        }
        Customer customerRefresh = resolveBaseEntity(customer);
        // The balance is re-read from the remote service. Only a negative credit blocks
        // confirmation, so a zero balance or a missing credit object passes.
        if(customerRefresh.getCredit() != null && BigDecimal.valueOf(customerRefresh.getCredit().getCredit().doubleValue()).signum() < 0)
            throw new IntegrationException(String.format("É necessário que o cliente %s esteja com crédito para confirmar o consumo positvo para integração BEERPASS.", customerRefresh.getName() == null ? customerRefresh.getSubtitle() : customerRefresh.getName()));
        List<Customer> customers = new ArrayList<>();
        customers.add(customerRefresh);

        // The result of the confirm job is ignored. The local sale is deleted only when the call
        // returns without an exception.
        new ConfirmSyncJob(getConfig(), customers).run();

        getOrderStore().delete(sale);
    }

    @Override
    protected boolean addCredit(CustomerCredit cdt, Customer customer) throws Exception {
        // Each local payment becomes its own remote call, and the loop stops at the first call
        // that fails, returning false. Payments already sent are not undone.
        if (customer.getDeviceId() == null || customer.getDeviceId().isEmpty())
            throw new IntegrationException("É necessário RFID para adicionar crédito pela integração BEERPASS.");
        for (core.invoice.model.Payment data : cdt.getPayments()) {
            Payment payment = new Payment().fromPayment(data, customer, cdt.getDescription(), false);
            if (!new AddCreditJob(getConfig(), payment).run())
                return false;
        }
        return true;
    }

    @Override
    protected boolean removeCredit(CustomerCredit cdt, Customer customer) throws Exception {
        if (customer.getDeviceId() == null || customer.getDeviceId().isEmpty())
            throw new IntegrationException("É necessário RFID para remover crédito pela integração BEERPASS.");
        for (core.invoice.model.Payment data : cdt.getPayments()) {
            // Uses the same loop as addCredit, with true as the last fromPayment argument and the
            // remove job instead of the add job.
            Payment payment = new Payment().fromPayment(data, customer, cdt.getDescription(), true);
            if (!new RemoveCreditJob(getConfig(), payment).run())
                return false;
        }
        return true;
    }

    @Override
    protected Customer resolveBaseEntity(Customer tap) throws Exception {
        // Fetches the customer with its current credit from the remote service. applyConsumption
        // relies on this to read a fresh balance.
        GetCustomerCreditJob getCreditJob = new GetCustomerCreditJob(getConfig(), tap);
        getCreditJob.run();

        return getCreditJob.getCustomer();
    }

    @Override
    protected DataSource listSalesPage(PageRequest<TextPageFilter> request) throws Exception {
        //UPDATE STATUSCUSTOMER
        new Thread(() -> {
            // Each listing starts a background customer sync with the current time in milliseconds
            // as the version. That value is non-zero, so only changed customers are loaded. Errors
            // are only printed and do not affect the listing.
            try {
                syncStatus(String.valueOf(new Date().getTime()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

        List<Sale> data;
        TextPageFilter filter = request.getFilter();
        // A text filter skips the cache and searches the remote service directly. Otherwise the
        // cache is read unless ignoreCache is set. An empty cache leads to a blocking fetch, while
        // a filled cache is returned at once and refreshed in a background thread, so the caller
        // sees the earlier snapshot.
        if(filter.getText() != null && !filter.getText().isEmpty()) {
            data = findProductsByKey(filter.getText());
        } else {
            List<Sale> dataCache = null;
            if (!filter.isIgnoreCache())
                dataCache = getOrderStore().find(request);
            if(FormatUtils.isNull(dataCache) || dataCache.isEmpty()) {
                data = fetchProducts(filter);
            } else {
                new Thread(() -> {
                    try {
                        fetchProducts(filter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
                data = dataCache;
            }
        }

        request.setPage(1);//Desativado paginacao
        request.setPerPage(data.size());//Desativado paginacao
        request.setLimit(request.getPerPage());//Desativado paginacao

        // The returned source ignores the request given to search and always returns the whole
        // list. Both count methods return the list size whatever filter is passed.
        return new DataSource() {
            @Override
            public List<Sale> search(PageRequest request) {
                return data;
            }
            @Override
            public long count(JsonModel model) {
                return this.count((TextPageFilter)model);
            }
            public long count(TextPageFilter filter) {
                return data.size();
            }
        };
    }

    @Override
    protected DataSource<CustomerCredit, DateRangeFilter> pageCredits(Customer customer, PageRequest<DateRangeFilter> request) throws Exception {
        // Movements are converted to credit entries in the order the history job returns them, and
        // the list is served whole as below.
        GetCustomerHistoryJob historyJob = new GetCustomerHistoryJob(getConfig(), customer);
        historyJob.run();

        List<CustomerCredit> data = new ArrayList<>();
        for(Movement movement : historyJob.getMovements())
            data.add(movement.toCustomerCredit(customer));
        request.setPage(1);//Desativado paginacao
        request.setPerPage(data.size());//Desativado paginacao
        request.setLimit(request.getPerPage());//Desativado paginacao
        return new DataSource() {
            @Override
            public List<CustomerCredit> search(PageRequest request) {
                return data;
            }
            @Override
            public long count(JsonModel model) {
                return this.count((DateRangeFilter)model);
            }
            public long count(DateRangeFilter filter) {
                return data.size();
            }
        };
    }

    protected List<Sale> fetchProducts(TextPageFilter filter) throws Exception {
        // Pages are numbered from 1. The first page's map becomes the accumulator, and each later
        // entry is added under a new key or merged into the existing sale. For example, page 1
        // with A,B and page 2 with B,C gives A, B merged and C. The loop ends when the job reports
        // no more pages, or after one page when the filter asks for the first page only.
        int pages = 1;
        Map<String, core.beerpass.model.Sale> fullData = null;
        while(true){
            GetAllConsumptionJob job = new GetAllConsumptionJob(getConfig());
            job.setPage(pages);
            job.run();
            if(FormatUtils.isNull(fullData)) {
                fullData = job.getSales();
            } else {
                for (Map.Entry<String, core.beerpass.model.Sale> entry : job.getSales().entrySet()){
                    core.beerpass.model.Sale sale = fullData.putIfAbsent(entry.getKey(), entry.getValue());
                    if(sale != null)
                        sale.merge(entry.getValue());
                }
            }
            if(!job.isHasMore() || (!FormatUtils.isNull(filter) && filter.isFirstPage()))
                break;
            else
                pages++;
        }
        // After a first-page-only fetch the order store is told deleted(), and after a full fetch
        // notDeleted(). Both calls happen before the converted sales are saved.
        if(!FormatUtils.isNull(filter) && filter.isFirstPage())
            getOrderStore().deleted();
        else
            getOrderStore().notDeleted();

        // Each merged remote sale is converted and saved on its own. The result follows the map's
        // iteration order, and Stream.toList makes it unmodifiable.
        return fullData.values().stream()
                .map(saleBeer -> {
                    Sale sale = convertToSale(saleBeer);
                    getOrderStore().saveSale(sale);
                    return sale;
                })
                .toList();
    }

    public Sale findCustomerProduct(Customer tap) throws Exception {
        List<Sale> data = findProductsByKey(tap.getSubtitle());
        // A sale is returned only when the subtitle search finds exactly one match, and zero or
        // several matches give null. Every match is still saved to the order store by
        // findProductsByKey.
        if(data.size() != 1)
            return null;

        return data.get(0);
    }

    protected List<Sale> findProductsByKey(String filter) throws Exception {
        SearchConsumptionJob job = new SearchConsumptionJob(getConfig(), filter);
        job.run();

        return job.getSales()
                .stream()
                .map(sale -> {
                    Sale product = convertToSale(sale);
                    getOrderStore().saveSale(product);
                    return product;
                }).toList();
    }

    /**
     * Product and beer items are reversed one by one with the given RFID. A false result only
     * marks the outcome false, and an IntegrationException is recorded, so every item is still
     * tried. For example, with three items where the second returns false, all three are attempted
     * and false is returned. The last recorded error is thrown after the loop.
     */
    public boolean cancelRemote(core.beerpass.model.Sale sale, String rfid) throws Exception {
        boolean reversed = true;
        List<SaleProduct> items = new ArrayList<>();
        items.addAll(sale.getProducts());
        items.addAll(sale.getBeer());
        String errorMessage = null;
        for (SaleProduct item : items) {
            try {
                if (!new ReverseSaleJob(getConfig(), item.getSalesId(), rfid).run())
                    reversed = false;
            } catch (IntegrationException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }
        }
        if (errorMessage != null) {
            throw new IntegrationException(errorMessage);
        }
        return reversed;
    }

    @Override
    protected boolean allowRfidAdd(Customer tap) throws Exception {
        // Adding an RFID is always allowed here, as are removing and changing one below.
        return true;
    }

    @Override
    protected boolean allowRfidRemove(Customer tap) throws Exception {
        return true;
    }

    @Override
    protected boolean allowRfidChange(Customer tap) throws Exception {
        return true;
    }

    @Override
    protected Customer resolveCustomer(core.data.model.customer.Customer customer) throws Exception {
        return new Customer().fromCustomer(customer);
    }

    @Override
    protected core.beerpass.model.Sale newSaleOperation(Sale sale, Customer customer) throws Exception {
        return new core.beerpass.model.Sale().processRequest(sale, customer);
    }

    @Override
    protected core.beerpass.model.Sale newOrderOperation(OrderSheet sheet, Customer customer) throws Exception {
        return new core.beerpass.model.Sale().processResponse(sheet, customer);
    }

    @Override
    protected Sale convertToSale(core.beerpass.model.Sale sale) {
        // Conversion reads the customer store, settings and sale store.
        return sale.buildRequest(getCustomerStore(), getSettings(), getSaleStore());
    }

    @Override
    protected void afterSync(Customer customer) {
        // After a customer sync, searches consumption by the customer's subtitle, which saves the
        // matches to the order store. The found sale is discarded and errors are only printed.
        try {
            findCustomerProduct(customer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
