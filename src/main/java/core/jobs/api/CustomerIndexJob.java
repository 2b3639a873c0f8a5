/*
 * Loads one customer's current data from the remote API. It looks up the local record for its
 * numeric id and requests customer/{id}. An accepted response's data object is parsed with
 * CustomerDeserializer.parseCustomer and kept for getCustomer. A missing local customer or an
 * unexpected status makes run() return false and set message instead.
 */
package core.jobs.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import core.data.repository.customer.CustomerRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;
import core.json.billing.CustomerDeserializer;
import core.data.model.customer.Customer;

import app.system.FormatUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class CustomerIndexJob extends ApiJob implements BaseJob<CustomerIndexJob> {

    @SerializedName("unique_id")
    private String uniqueId;

    @SerializedName("customer")
    private Customer customer;

    @SerializedName("message")
    private String message;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.CUSTOMER_INDEX;
    }

    public CustomerIndexJob(String uniqueId) {
        super("customer", "GET", 200, 409);
        this.uniqueId = uniqueId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean run() throws Exception {

        Customer customer = new CustomerRepository().findById(uniqueId);

        if (customer == null) {

            message = "Cliente não encontrado.";
            return false;
        }

        // The numeric id is appended, e.g. "customer" becomes "customer/7"; each further run() on
        // the same instance would append again.
        setRoute(getRoute() + "/" + customer.getId());

        // No request body is sent, so null is passed both here and to readAndLog.
        HttpURLConnection connection = openConnection(null);

        int httpResponse = connection.getResponseCode();
        String response = readAndLog(connection, httpResponse, null);

        if (!getExpectedStatuses().contains(httpResponse)) {

            message = "Houve um erro ao tentar buscar o cliente.";
            return false;
        }

        JSONObject body = new JSONObject(response);
        JSONObject data = body.getJSONObject("data");
        JsonObject jsonData = FormatUtils.parseJsonObject(data.toString());

        // This assigns the field, not the local variable of the same name that holds the stored
        // record.
        this.customer = new CustomerDeserializer().parseCustomer(jsonData, null, null);

        return true;
    }
}
