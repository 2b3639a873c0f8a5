/*
 * Updates the customer's profile by PUTting the customer's JSON to the customers path of its
 * label2. Success leaves the customer untouched, and failure comes out of parseResponse as an
 * IntegrationException.
 */
package core.enjoy.request;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.consumption.model.Customer;

public class UpdateCustomerRequest extends EnjoyRequest<UpdateCustomerRequest> {
    @Override
    public BackgroundJob getJobType() { return BackgroundJob.ENJOY_UPDATE_CUSTOMER; }

    @SerializedName("customer")
    private final Customer customer;

    public UpdateCustomerRequest(final Customer customer) {
        super("rfid/%s/customers", "tabs/%s/customers", "PUT"
        );

        this.customer = customer;
    }

    public Customer getCustomer() {
        return customer;
    }

    @Override
    public boolean run() throws Exception {
        // Fills the template chosen in setSettings with label2.
        var route =String.format(getRoute(), getCustomer().getLabel2());
        setRoute(route);
        String requestJson = getCustomer().toJsonString();
        parseResponse(requestJson);
        return true;
    }
}
