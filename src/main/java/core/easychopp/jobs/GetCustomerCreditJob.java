package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.loyalty.Customer;

import org.json.JSONObject;

/**
 * Reads a customer's credit from the "getCredito" route. It replaces the held customer with one
 * parsed from the reply, which getCustomer returns afterwards.
 */
public class GetCustomerCreditJob extends IntegrationJob<GetCustomerCreditJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.EASYCHOPP_GET_CUSTOMER_CREDIT;
    }

    public GetCustomerCreditJob(PosIntegration hub, Customer customer) {
        super(hub, "getCredito", "GET");
        this.customer = customer;
    }

    @SerializedName("customer")
    private Customer customer;

    public Customer getCustomer() {
        return customer;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject resp = encodeParam(customer.getDocument(), customer.toJson4());
        // A fresh Customer is built from the reply, so any field the reply lacks is not carried
        // over from the customer that was sent.
        customer = (Customer) new Customer().fromJson2(resp.toString());
        return true;
    }
}
