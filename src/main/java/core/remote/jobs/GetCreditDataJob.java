/*
 * Loads a customer's current credit data from "getCreditData/<subtitle>". It replaces the held
 * customer with the parsed response, which callers then read through getCustomer.
 */
package core.remote.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.mytapp.sale.Customer;

import org.json.JSONObject;

public class GetCreditDataJob extends RemoteJob<GetCreditDataJob> {
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.MYTAPP_CUSTOMER_BALANCE_INDEX;
    }

    @SerializedName("customer")
    private Customer customer;

    public Customer getCustomer() {
        return customer;
    }

    public GetCreditDataJob(PosIntegration settings, Customer customer){
        // The customer must be non-null, since its subtitle is read here to build the route.
        super(settings, String.format("getCreditData/%s", customer.getSubtitle()), "GET");

        this.customer = customer;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject response = fetch();

        // getJSONObject throws if "data" is missing, so that case ends run with an exception
        // rather than a false return.
        Customer c = (Customer) new Customer().fromJson2(response.getJSONObject("data").toString());
        // The customer built from the response gets the original's device id, so that value
        // survives the replacement.
        c.setDeviceId(customer.getDeviceId());
        customer = c;

        return true;
    }
}
