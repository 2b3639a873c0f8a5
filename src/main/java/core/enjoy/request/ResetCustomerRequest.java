/*
 * Resets the customer's rfid or tab by POSTing {"keepBalance":true} to its reset path, built from
 * label2. Any rejected status or error field in the reply surfaces as an IntegrationException from
 * parseResponse.
 */
package core.enjoy.request;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.consumption.model.Customer;

import org.json.JSONObject;

public class ResetCustomerRequest extends EnjoyRequest<ResetCustomerRequest>{
    @Override
    public BackgroundJob getJobType() { return BackgroundJob.ENJOY_RESET_CUSTOMER; }

    @SerializedName("customer")
    private final Customer customer;

    public ResetCustomerRequest(final Customer customer) {
        super("rfid/%s/reset", "tabs/%s/reset", "POST");
        this.customer = customer;
    }

    public Customer getCustomer() {
        return customer;
    }

    @Override
    public boolean run() throws Exception {
        setRoute(String.format(getRoute(), getCustomer().getLabel2()));
        var resetInformation = new JSONObject();
        // This is the only field sent; the reply content is ignored.
        resetInformation.put("keepBalance", true);
        String requestJson = resetInformation.toString();

        parseResponse(requestJson);
        return true;
    }
}
