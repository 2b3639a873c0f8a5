/*
 * Reads credit data for one customer from getCreditData/ plus the customer's subtitle, and
 * replaces the held customer with the parsed result.
 */
package core.beerpass.api.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.model.Customer;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import org.json.JSONObject;

public class GetCustomerCreditJob extends AuthenticatedApiJob<GetCustomerCreditJob> {

    @SerializedName("customer")
    private Customer customer;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.BEERPASS_CUSTOMER_BALANCE_INDEX;
    }

    public GetCustomerCreditJob(PosIntegration pos, Customer customer) {
        // The customer must be non-null here, because its subtitle is built into the route once at
        // construction.
        super(pos, String.format("getCreditData/%s", customer.getSubtitle()), "GET");

        this.customer = customer;
    }

    public Customer getCustomer() {
        return customer;
    }

    @Override
    public boolean run() throws Exception {
        // getJSONObject throws when data is missing, so this job fails by exception and never
        // returns false.
        JSONObject json = fetchJson().getJSONObject("data");
        Customer result = (Customer) new Customer().fromJson2(json.toString());
        // The device id is copied from the customer passed in, so it survives the replacement.
        result.setDeviceId(this.customer.getDeviceId());
        customer = result;

        return true;
    }
}
