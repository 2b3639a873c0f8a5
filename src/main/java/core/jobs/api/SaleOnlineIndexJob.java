/*
 * Fetches one page of sales from the API for a filter and page request, exposing them through
 * getSales and a paginator built from the response's meta. run resolves the filter's customer
 * identifier to the local customer id and merges the filter's JSON and the page request's JSON
 * into one body. It adds a sort key and then sends the request. A 422 with a body raises a
 * ValidationException2 built from its error object, and other unexpected statuses raise an
 * ApiException. On success the caller's PageRequest gets its page and perPage from meta.
 */
package core.jobs.api;

import app.system.FormatUtils;
import app.system.JsonUtils;

import core.data.model.customer.Customer;
import core.invoice.model.Sale;
import core.kds.model.DataSource;
import core.kds.model.PageRequest;
import core.kds.model.SaleFilter;
import core.data.repository.customer.CustomerRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import exceptions.ApiException;
import exceptions.NotFoundException;
import exceptions.ValidationException2;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SaleOnlineIndexJob extends ApiJob implements BaseJob<SaleOnlineIndexJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SALE_ONLINE_INDEX;
    }

    private final PageRequest<SaleFilter> query;
    private List<Sale> sales;
    private DataSource<Sale, SaleFilter> paginator;

    public SaleOnlineIndexJob(PageRequest<SaleFilter> query) {
        super("sale", "GET", 200);
        this.query = query;
    }

    public List<Sale> getSales() {
        // Created lazily. run appends to this list without clearing it.
        if (this.sales == null) {
            this.sales = new ArrayList<>();
        }

        return sales;
    }

    /**
     * Stays null until a successful run.
     */
    public DataSource<Sale, SaleFilter> getPaginator() {
        return this.paginator;
    }

    @Override
    public boolean run() throws Exception {

        final String customerId = query.getFilter() == null ? null : query.getFilter().getCustomerIdentifier();
        // A null or empty identifier skips the lookup. An unknown customer raises
        // NotFoundException.
        if (customerId != null && !customerId.isEmpty()) {
            final CustomerRepository customerRepository = new CustomerRepository();
            final Customer customer = customerRepository.findById(query.getFilter().getCustomerIdentifier());
            if (customer == null) {
                throw new NotFoundException("customer");
            }

            query.getFilter().setCustomerId(FormatUtils.integerToStringOrNull(customer.getId()));
        }

        final Map<String, Object> data = new HashMap<>();
        if (!FormatUtils.isNull(query.getFilter())) {
            data.putAll(new JSONObject(query.getFilter().toJson4()).toMap());
        }

        if (!FormatUtils.isNull(query)) {
            // Merged after the filter, so the page request's keys win where both define the same
            // key.
            data.putAll(new JSONObject(query.toJson4()).toMap());
        }

        final JSONObject jsonObject = new JSONObject(data);

        // Only a two-entry order is used: ["created_at","DESC"] gives sort "-created_at", while
        // ["created_at","ASC"] gives "created_at".
        if (query.getOrder().size() == 2) {
            final boolean isDesc = "DESC".equals(query.getOrder().get(1));
            jsonObject.put("sort", (isDesc ? "-" : "") + query.getOrder().get(0));
        }

        final HttpURLConnection conn = openConnection(jsonObject.toString());
        final int statusCode = conn.getResponseCode();

        final String body = readAndLog(conn, statusCode, jsonObject.toString());

        if (!getExpectedStatuses().contains(statusCode)) {
            if (statusCode == 422 && body != null) {
                final JSONObject response = new JSONObject(body);
                throw new ValidationException2(JsonUtils.getJSONObject(response, "error"));
            }

            throw new ApiException(statusCode, body);
        }

        final JSONObject json = new JSONObject(body);
        json.getJSONArray("data").forEach(it -> getSales().add(new Sale().parseJson(it.toString())));
        final JSONObject meta = json.getJSONObject("meta");

        // search ignores its argument and returns the fetched list; total and count ignore the
        // filter and return meta.total.
        this.paginator = new DataSource<Sale, SaleFilter>() {
            @Override
            public List<Sale> search(PageRequest<SaleFilter> query) {
                return SaleOnlineIndexJob.this.getSales();
            }

            public long total(SaleFilter filter) {
                return meta.getLong("total");
            }

            @Override
            public long count(SaleFilter filter) {
                return total(filter);
            }
        };
        // The server's page values are written back, so the caller's query reflects the page
        // actually returned.
        query.setPage(meta.getInt("current_page"));
        query.setPerPage(meta.getInt("per_page"));

        return true;
    }
}
