/*
 * Sends one confirmSync POST whose body holds a document array with the subtitle of each given
 * customer.
 */
package core.beerpass.api.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.model.Customer;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmSyncJob extends AuthenticatedApiJob<ConfirmSyncJob> {

    @SerializedName("customer")
    private final List<Customer> customers;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.BEERPASS_CONFIRM_CONSUMPTION;
    }

    public ConfirmSyncJob(PosIntegration pos, List<Customer> customers) {
        super(pos, "confirmSync", "POST");

        this.customers = customers;
    }

    @Override
    public boolean run() throws Exception {
        JSONArray documents = new JSONArray();
        for (Customer customer : customers) {
            // Customers with a null subtitle are left out. If none has one, the request still goes
            // out with an empty array.
            if (customer.getSubtitle() != null) {
                documents.put(customer.getSubtitle());
            }
        }

        sendRequest(new JSONObject().put("document", documents).toString());

        return true;
    }
}
