/*
 * Fetches one page of consigned orders from the API and exposes them as a DataSource. run resolves
 * a local customer filter to its external id, merges the page request and filter into one JSON
 * query sent as GET parameters, and turns each returned order into a Sale. It then copies the
 * server's paging meta back into the request. Errors are thrown rather than returned.
 */
package core.jobs.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import core.enums.BackgroundJob;
import core.data.repository.customer.CustomerRepository;
import core.deserializers.DevolutionDeserializer2;
import core.kds.model.CreationFilter;
import core.kds.model.DataSource;
import core.kds.model.PageRequest;
import core.invoice.model.Sale;
import core.jobs.BaseJob;
import core.model.JsonModel;
import core.data.model.customer.Customer;

import exceptions.ApiException;
import exceptions.NotFoundException;
import exceptions.ValidationException2;

import app.system.FormatUtils;
import app.system.JsonUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ConsignedIndexJob extends ApiJob implements BaseJob<ConsignedIndexJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.CONSIGNED_INDEX;
    }

    /**
     * Also changed by run: its filter may get a new customer id, and its page values are
     * overwritten from the response meta.
     */
    private final PageRequest<CreationFilter> request;

    private List<Sale> consignedSales;

    private DataSource<Sale, CreationFilter> dataSource;

    public ConsignedIndexJob(PageRequest<CreationFilter> request) {
        super("consigned-orders", "GET", 200);
        this.request = request;
    }

    public List<Sale> getItems() {
        if (this.consignedSales == null) {
            this.consignedSales = new ArrayList<>();
        }
        return this.consignedSales;
    }

    public DataSource<Sale, CreationFilter> getDataSource() {
        return this.dataSource;
    }


    @Override
    public boolean run() throws Exception {
        // An absent request or filter yields an empty default filter.
        CreationFilter creationFilter = new CreationFilter();
        if (!(FormatUtils.isNull(request) || FormatUtils.isNull(request.getFilter()))) {
            creationFilter = request.getFilter();
        }
        if (!FormatUtils.isEmptyText(creationFilter.getCustomerId())) {
            CustomerRepository repository = new CustomerRepository();
            Customer customer = repository.findById(creationFilter.getCustomerId());
            if (customer == null) {
                throw new NotFoundException("customer");
            } else if (!FormatUtils.isNull((Object) customer.getExternalId())) {
                this.request.getFilter().setCustomerId(customer.getExternalId().toString());
            }
        }

        // Filter keys are added last, so they win over same-named keys from the request.
        Map data = new HashMap<>();
        data.putAll(new JSONObject(request.toJson4()).toMap());
        data.putAll(new JSONObject(creationFilter.toJson4()).toMap());

        JSONObject query = new JSONObject(data);
        // Example: order ["created_at", "DESC"] gives sort "-created_at" and "ASC" gives
        // "created_at"; an order of any other size sends no sort.
        if (request.getOrder().size() == 2) {
            query.put(
                "sort",
                ("DESC".equals(request.getOrder().get(1)) ? "-" : "") + request.getOrder().get(0)
            );
        }

        HttpURLConnection urlConnection = this.openConnection(query.toString());
        int status = urlConnection.getResponseCode();
        String shared = this.readAndLog(urlConnection, status, query.toString());

        if (!this.getExpectedStatuses().contains(status)) {
            // A 422 body becomes a validation error built from its "error" object; any other
            // unexpected status throws ApiException with the raw body.
            if (status == 422 && shared != null) {
                throw new ValidationException2(JsonUtils.getJSONObject(new JSONObject(shared), "error"));
            } else {
                throw new ApiException(status, shared);
            }
        }

        JSONObject responseJson = new JSONObject(shared);
        // Each entry is deserialized with DevolutionDeserializer2, and entries that come out null
        // are skipped.
        responseJson.getJSONArray("data").forEach(orderJson -> {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Sale.class, new DevolutionDeserializer2())
                    .create();
            Sale consignedSale = gson.fromJson(orderJson.toString(), Sale.class);
            if (!FormatUtils.isNull(consignedSale)) {
                this.getItems().add(consignedSale);
            }
        });

        JSONObject meta = responseJson.optJSONObject("meta");
        // The data source ignores its page request and serves the items already loaded; total uses
        // meta.total when present, else the item count.
        this.dataSource = new DataSource() {
            @Override
            public List search(PageRequest pageRequest) {
                return ConsignedIndexJob.this.getItems();
            }

            public long total(CreationFilter filter) {
                return FormatUtils.isNull(meta) ? ConsignedIndexJob.this.getItems().size() : meta.getLong("total");
            }

            @Override
            public long count(JsonModel filter) {
                return total((CreationFilter) filter);
            }
        };

        if (!FormatUtils.isNull(meta)) {
            request.setPage(meta.getInt("current_page"));
            request.setPerPage(meta.getInt("per_page"));
        }

        return true;
    }
}
