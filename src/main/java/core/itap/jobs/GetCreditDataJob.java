/*
 * Fetches a customer's credit data by subtitle from getCreditData and replaces the held customer
 * with the parsed reply. getCustomer returns the input customer before run and the refreshed one
 * after.
 */
package core.itap.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.itap.sale.Customer;

import org.json.JSONObject;

public class GetCreditDataJob extends ItapJob<GetCreditDataJob> {

    @SerializedName("customer")
    private Customer customer;

    public GetCreditDataJob(PosIntegration tapSettings, Customer customer) {
        // The route is fixed from the subtitle when the job is built, so a null customer fails
        // here.
        super(tapSettings, String.format("getCreditData/%s", customer.getSubtitle()), "GET");

        this.customer = customer;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.ITAP_CUSTOMER_BALANCE_INDEX;
    }

    public Customer getCustomer() {
        return customer;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject jsonReturn = executeRequestWithoutBody();

        // A reply without a data object throws from getJSONObject instead of returning false.
        Customer customerReturn = (Customer) new Customer().fromJson2(jsonReturn.getJSONObject("data").toString());

        // The local customer's device id overwrites whatever the reply parsed, so it survives the
        // swap.
        customerReturn.setDeviceId(customer.getDeviceId());

        customer = customerReturn;

        return true;
    }

}
