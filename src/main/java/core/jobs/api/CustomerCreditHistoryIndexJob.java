/*
 * Fetches one page of a customer's credit history from the remote API and exposes it as a
 * DataSource for a paged view. run() resolves the local customer by its unique id and fills the
 * customer's numeric id into the route template. It then sends the page request, merged with its
 * date-range filter fields, as one flat JSON body. On success the response's meta block updates
 * the caller's PageRequest, and the returned data array and total are wrapped in a DataSource.
 * getMessage and getCustomerCredits carry values only after run().
 */
package core.jobs.api;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import core.data.repository.customer.CustomerRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;
import core.json.billing.PaymentDeserializer;
import core.kds.model.DataSource;
import core.kds.model.DateRangeFilter;
import core.kds.model.PageRequest;
import core.model.JsonModel;
import core.data.model.customer.Customer;
import core.data.model.customer.CustomerCredit;

import app.system.JsonUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomerCreditHistoryIndexJob extends ApiJob implements BaseJob<CustomerCreditHistoryIndexJob> {

    @SerializedName("unique_id")
    private String uniqueId;

    @SerializedName("message")
    private String message;

    @SerializedName("filter")
    private final PageRequest<DateRangeFilter> filter;

    @SerializedName("customer_credits")
    private DataSource<CustomerCredit, DateRangeFilter> customerCredits;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.CUSTOMER_CREDIT_HISTORY_INDEX;
    }

    /**
     * The route keeps a %s placeholder that run() fills with the customer's id, and 200 is the
     * only status code passed to the base job.
     */
    public CustomerCreditHistoryIndexJob(String uniqueId, PageRequest<DateRangeFilter> filter) {
        super("customer-credit/%s/history", "GET", 200);
        this.uniqueId = uniqueId;
        this.filter = filter;
    }

    public String getMessage() {
        return message;
    }

    public DataSource<CustomerCredit, DateRangeFilter> getCustomerCredits() {
        return customerCredits;
    }

    @Override
    public boolean run() throws Exception {

        Customer customer = new CustomerRepository().findById(uniqueId);

        if (customer == null) {

            message = "Cliente não encontrado.";
            return false;
        }

        // The template is formatted with the customer id, e.g. "customer-credit/%s/history" with
        // id 42 becomes "customer-credit/42/history"; a second run() on the same instance finds no
        // placeholder left and keeps that route.
        setRoute(String.format(getRoute(), customer.getId()));

        JSONObject data = new JSONObject(filter.toJson());

        if (filter.getFilter() != null) {

            JSONObject filterJson = new JSONObject(filter.getFilter().toJson());
            // Filter keys are copied to the top level of the body beside the paging fields, and
            // any filter key with the same name as a paging key overwrites it.
            filterJson.keySet().forEach(key -> data.put(key, filterJson.get(key)));
        }

        HttpURLConnection connection = openConnection(data.toString());

        int httpResponse = connection.getResponseCode();
        String response = readAndLog(connection, httpResponse, data.toString());

        if (!getExpectedStatuses().contains(httpResponse)) {

            message = "Houve um erro ao tentar buscar o cliente.";
            return false;
        }

        JSONObject body = new JSONObject(response);
        JSONObject meta = body.getJSONObject("meta");

        // The server's page numbers are written back into the caller's PageRequest so a pager
        // shows the page that was actually returned.
        filter.setPerPage(JsonUtils.getJSONInt(meta, "per_page"));
        filter.setPage(JsonUtils.getJSONInt(meta, "current_page"));

        // The request argument to search is ignored, and every call re-parses the same captured
        // data array, so this DataSource only serves the page fetched here.
        customerCredits = new DataSource<CustomerCredit, DateRangeFilter>() {

            @Override
            public List<CustomerCredit> search(PageRequest<DateRangeFilter> request) {

                ArrayList<CustomerCredit> credits = new ArrayList<>();

                body.getJSONArray("data").forEach(item -> credits.add(new GsonBuilder()
                    .registerTypeAdapter(CustomerCredit.class, new PaymentDeserializer()).create()
                    .fromJson(item.toString(), CustomerCredit.class)));

                return credits;
            }

            // The total comes from meta.total whatever filter is passed, and count delegates here.
            public long countTotal(DateRangeFilter filter) {
                return meta.getLong("total");
            }

            @Override
            public long count(DateRangeFilter object) {
                return countTotal((DateRangeFilter) object);
            }
        };

        return true;
    }
}
