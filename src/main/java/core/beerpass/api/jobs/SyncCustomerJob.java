/*
 * Sends the person ids of the given customers to setCustomerSync in batches of at most 400, one
 * POST per batch.
 */
package core.beerpass.api.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.model.Customer;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SyncCustomerJob extends AuthenticatedApiJob<SyncCustomerJob> {

    @SerializedName("customer")
    private final List<Customer> customers;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.BEERPASS_SYNC_CUSTOMER;
    }

    public SyncCustomerJob(PosIntegration pos, List<Customer> customers) {
        super(pos, "setCustomerSync", "POST");
        this.customers = customers;
    }

    @Override
    public boolean run() throws Exception {
        /* Dividir em partes */
        int maxToSend = 400;
        // The batch count is rounded up: 950 customers give 3 batches of 400, 400 and 150, and an
        // empty list gives 0 batches and no request.
        int countWhile = new BigDecimal(customers.size()).divide(new BigDecimal(maxToSend), 0, RoundingMode.CEILING).intValue();
        // customerPos carries across batches and always indexes the next customer to send.
        for (int i = 0,customerPos = 0; i < countWhile; i++) {
            List<String> group = new ArrayList<>();
            for (int j = 0; j < maxToSend; j++){
                group.add(this.customers.get(customerPos).getPersonId());
                customerPos++;

                // Ends the last, partial batch once every customer has been taken.
                if(customerPos == this.customers.size()){
                    break;
                }
            }

            // The group is sent as the list's toString text, such as [a, b], not as a JSON array.
            // If a batch throws, the batches before it have already been sent and later ones are
            // not.
            sendRequest(new JSONObject().put("group",group.toString()).toString());
        }

        return true;
    }
}
