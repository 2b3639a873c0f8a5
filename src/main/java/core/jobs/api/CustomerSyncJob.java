/*
 * Pulls one customer from the remote API by its id and saves it into the local repository, merging
 * with any existing record. The response data is parsed into a Customer. If no local record has
 * its key, an active local customer with the same CPF, else foreign document, else CNPJ, lends its
 * key so the save targets that record. If a local record with the key exists and has an id, the
 * remote copy is saved only when the local updated-at is not later than the remote one.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.data.repository.customer.CustomerRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;
import core.data.model.customer.Customer;

import app.system.FormatUtils;

import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONObject;

public class CustomerSyncJob extends ApiJob implements BaseJob<CustomerSyncJob> {

    @SerializedName("id")
    private String customerId;

    public CustomerSyncJob(String customerId) {

        super("customer", "GET", 200);
        this.customerId = customerId;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.CUSTOMER_SYNC;
    }

    public CustomerSyncJob() {
        super("customer", "GET", 200);
    }

    @Override
    public boolean run() throws Exception {

        CustomerRepository repository = new CustomerRepository();

        // The id is appended to the route, e.g. customer id 15 gives "customer/15".
        setRoute(getRoute() + "/" + customerId);

        // An empty JSON object is sent as the request body.
        JSONObject data = new JSONObject();

        HttpURLConnection connection = openConnection(data.toString());

        int httpResponse = connection.getResponseCode();
        String response = readAndLog(connection, httpResponse, data.toString());

        if (!getExpectedStatuses().contains(httpResponse)) {
            return false;
        }

        JSONObject body = new JSONObject(response);
        Customer r = new Customer().fromJson(body.optString("data"));
        Customer c = repository.findById(r.getKey());

        if (FormatUtils.isNull(c)) {

            if (!FormatUtils.isEmptyText(r.getCpf()) || !FormatUtils.isEmptyText(r.getCnpj())
                || !FormatUtils.isEmptyText(r.getForeignDocument())) {

                // Only one document is tried, in the order CPF, foreign document, CNPJ, even when
                // several are filled. If no active customer matches, r keeps its own key.
                if (!FormatUtils.isEmptyText(r.getCpf())) {

                    c = repository.findActiveByCpf(r.getCpf());

                    if (!FormatUtils.isNull(c)) {
                        r.setKey(c.getKey());
                    }

                } else if (!FormatUtils.isEmptyText(r.getForeignDocument())) {

                    c = repository.findActiveByForeignDocument(r.getForeignDocument());

                    if (!FormatUtils.isNull(c)) {
                        r.setKey(c.getKey());
                    }

                } else if (!FormatUtils.isEmptyText(r.getCnpj())) {

                    c = repository.findActiveByCnpj(r.getCnpj());

                    if (!FormatUtils.isNull(c)) {
                        r.setKey(c.getKey());
                    }
                }
            }

        } else if (!FormatUtils.isNull(c.getId())) {

            // This is reached only when a local record exists and has an id; a local record
            // without an id skips the timestamp check and is saved over.
            Date csaved = FormatUtils.isEmptyText(c.getUpdatedAt()) ? null : FormatUtils.parseDateTimeNoMillis(c.getUpdatedAt());
            Date cjson = FormatUtils.isEmptyText(r.getUpdatedAt()) ? null : FormatUtils.parseDateTimeNoMillis(r.getUpdatedAt());

            // A missing local timestamp also keeps the local record. Example: local 10:05 and
            // remote 10:00 returns false, while equal times fall through to the save.
            if (FormatUtils.isNull(csaved) || csaved.after(cjson)) {
                return false;
            }
        }

        repository.save(r);
        r.setSyncedAt(null);
        return true;
    }
}
