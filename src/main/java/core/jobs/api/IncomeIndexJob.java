/*
 * Fetches one page of billing entries for incomes from the remote API and exposes it both as a
 * list and as a DataSource for a paged view. run() first rewrites the caller's InvoiceFilter in
 * place. A local customer unique id becomes the customer's numeric id, and the billing and
 * received flags become a payment-method filter. The PageRequest is then sent as JSON, the data
 * array is parsed into incomes, and the meta block updates the request's page and page size.
 * Errors throw, with 422 mapped to ValidationException.
 */
package core.jobs.api;

import core.data.repository.customer.CustomerRepository;
import core.enums.BackgroundJob;
import core.enums.PaymentMethod;
import core.jobs.BaseJob;
import core.kds.model.DataSource;
import core.kds.model.InvoiceFilter;
import core.kds.model.PageRequest;
import core.model.JsonModel;
import core.data.model.customer.Customer;
import core.data.model.pos.BillingEntry;

import app.system.FormatUtils;
import app.system.JsonUtils;

import exceptions.ApiException;
import exceptions.NotFoundException;
import exceptions.ValidationException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IncomeIndexJob extends ApiJob implements BaseJob<IncomeIndexJob> {

    /**
     * incomes is created lazily by getIncomes and is never reset, so a second run() on the same
     * instance appends to it.
     */
    private List<BillingEntry> incomes;
    private final PageRequest<InvoiceFilter> pagination;
    private DataSource<BillingEntry, InvoiceFilter> pager;
    
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.INCOME_INDEX;
    }

    public IncomeIndexJob(PageRequest<InvoiceFilter> pagination) {
        super("income", "GET", 200);
        this.pagination = pagination;
    }

    /**
     * The shared list is created empty on first call, so callers get a list even before run() or
     * after a page with no data.
     */
    public List<BillingEntry> getIncomes() {

        if (incomes == null) {
            incomes = new ArrayList<>();
        }

        return incomes;
    }

    public DataSource<BillingEntry, InvoiceFilter> getPager() {
        return pager;
    }

    @Override
    public boolean run() throws Exception {

        final InvoiceFilter filter = pagination.getFilter();
        // filter may be null; then both rewrites below are skipped and the page request is sent as
        // it is.
        final String customerUniqueId = filter == null ? null : filter.getCustomerId();
        
        if(customerUniqueId != null && !customerUniqueId.isEmpty()) {
        	
            CustomerRepository repo = new CustomerRepository();
            Customer customer = repo.findById(filter.getCustomerId());

            if (customer == null) {
                throw new NotFoundException("customer");
            }

            // The unique id is replaced on the caller's own filter object, so after run() it holds
            // the numeric id.
            filter.setCustomerId(FormatUtils.integerToStringOrNull(customer.getId()));
        }
        
        // The translation applies only when billing is true and received is set. With received
        // true, the billing method's code goes to ignorePaymentMethodId; with received false, it
        // goes to paymentMethodId. received is then cleared, leaving only the payment-method field
        // to express it.
        if(!FormatUtils.isNull(filter) && !FormatUtils.isNull(filter.getFlgBilling())
                && filter.getFlgBilling() && !FormatUtils.isNull(filter.getFlgReceived())) {
            
            String value = FormatUtils.integerToStringOrNull(PaymentMethod.BILLING.getNumericCode());
            
            if(filter.getFlgReceived()) {
                filter.setIgnorePaymentMethodId(value);
            } else {
                filter.setPaymentMethodId(value);
            }
            
            filter.setFlgReceived(null);
        }
        
        final JSONObject payload = new JSONObject(pagination.toJson());

        final HttpURLConnection cnn = openConnection(payload.toString());

        final int responseStatus = cnn.getResponseCode();
        final String response = readAndLog(cnn, responseStatus, payload.toString());

        if (!getExpectedStatuses().contains(responseStatus)) {
            
            if (responseStatus == 422 && response != null) {
                throw new ValidationException(JsonUtils.getJSONObject(
                        new JSONObject(response), "error"));
            } else {
                throw new ApiException(responseStatus, response);
            }
        }

        final JSONObject body = new JSONObject(response);
        
        // Each array element is parsed on its own through BillingEntry.fromJson and appended in
        // server order.
        body.getJSONArray("data").forEach(e -> getIncomes().add(new BillingEntry().fromJson(e.toString())));
        
        final JSONObject metadata = body.getJSONObject("meta");
       
        // search ignores its request and returns the incomes already loaded, while the totals come
        // from meta.total.
        pager = new DataSource<BillingEntry, InvoiceFilter>() {
            
            @Override
            public List<BillingEntry> search(PageRequest<InvoiceFilter> request) {
                return getIncomes();
            }

            public long countTotal(InvoiceFilter filter) {
                return metadata.getLong("total");
            }

            @Override
            public long count(InvoiceFilter object) {
                return countTotal((InvoiceFilter) object);
            }
        };

        // The caller's request is updated with the page and page size the server actually
        // returned.
        pagination.setPage(metadata.getInt("current_page"));
        pagination.setPerPage(metadata.getInt("per_page"));

        return true;
    }
}
