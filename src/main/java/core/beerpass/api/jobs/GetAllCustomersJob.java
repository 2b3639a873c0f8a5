/*
 * Reads customers from getAllCustomers and appends each element of the response's data array,
 * parsed as a Customer, to a list created on first use.
 */
package core.beerpass.api.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.JsonUtils;
import core.beerpass.model.Customer;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetAllCustomersJob extends AuthenticatedApiJob<GetAllCustomersJob> {

    @SerializedName("customers")
    private List<Customer> customers;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.BEERPASS_GET_ALL_CUSTOMERS;
    }

    public GetAllCustomersJob(PosIntegration pos) {
        super(pos, "getAllCustomers", "GET");
    }

    public List<Customer> getCustomers() {
        if (customers == null) {
            customers = new ArrayList<>();
        }

        return customers;
    }

    @Override
    public boolean run() throws Exception {
        JSONArray jsonArray = JsonUtils.getJSONArray(fetchJson(), "data");

        // Without a data array the job reports false and leaves the list as it was. An empty array
        // still returns true with nothing added.
        if (jsonArray == null)
            return false;

        for (Object object : jsonArray) {
            // Each element is turned back into text and parsed by Customer.fromJson2, whose result
            // is cast to Customer.
            getCustomers().add((Customer) new Customer().fromJson2(object.toString()));
        }

        return true;
    }
}
