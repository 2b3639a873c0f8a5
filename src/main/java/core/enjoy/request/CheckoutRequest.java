/*
 * Closes out a customer's consumption by POSTing a body with an empty products array to the
 * checkout path for the customer's label2. The reply body is ignored, and run returns true only
 * when parseResponse does not throw.
 */
package core.enjoy.request;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.consumption.model.Customer;

import java.util.ArrayList;

import org.json.JSONObject;

public class CheckoutRequest extends EnjoyRequest<CheckoutRequest> {
    @Override
    public BackgroundJob getJobType() { return BackgroundJob.ENJOY_CHECKOUT; }

    @SerializedName("customer")
    private final Customer customer;

    public CheckoutRequest(final Customer customer) {
        super("rfid/%s/checkout", "tabs/%s/checkout", "POST");
        this.customer = customer;
    }

    @Override
    public boolean run() throws Exception {
        // Fills the placeholder of the route chosen in setSettings, so setSettings must have run
        // first.
        setRoute(String.format(getRoute(), customer.getLabel2()));

        var checkoutRequest = new JSONObject();
        checkoutRequest.put("products", new ArrayList<>());

        parseResponse(checkoutRequest.toString());
        return true;
    }
}
