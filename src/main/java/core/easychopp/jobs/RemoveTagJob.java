/*
 * Removes a customer's tag through the "removeTAG" route with method GET. It sends the customer's
 * toJson4 data keyed by the customer's document, and a rejected reply surfaces as an
 * IntegrationException from encodeParam.
 */
package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.loyalty.Customer;

public class RemoveTagJob extends IntegrationJob<AddTagJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.EASYCHOPP_REMOVE_TAG;
    }

    public RemoveTagJob(PosIntegration hub, Customer customer) {
        super(hub, "removeTAG", "GET");
        this.customer = customer;
    }

    @SerializedName("customer")
    private Customer customer;

    @Override
    public boolean run() throws Exception {
        encodeParam(customer.getDocument(), customer.toJson4());
        return true;
    }
}
