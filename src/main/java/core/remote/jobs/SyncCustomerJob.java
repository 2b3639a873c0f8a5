/*
 * Marks customers as synced by posting their person ids to "setCustomerSync" in batches, sending
 * one request per batch. Each request carries an optional bar_id.
 */
package core.remote.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.mytapp.sale.Customer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SyncCustomerJob extends RemoteJob<SyncCustomerJob> {
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.MYTAPP_SYNC_CUSTOMER;
    }

    @SerializedName("customer")
    private List<Customer> customers;

    public SyncCustomerJob(PosIntegration settings, List<Customer> customers){
        super(settings,"setCustomerSync", "POST");

        this.customers = customers;
    }

    @Override
    public boolean run() throws Exception {
        // Person ids are sent in groups of at most 400 per request
        int arrangeQuantity = 400;
        // The batch count is the customer count divided by 400, rounded up. For example, 950
        // customers give 3 requests of 400, 400 and 150 ids, and an empty list gives 0 requests,
        // so run returns true without calling send.
        int quantityOfPages = new BigDecimal(customers.size()).divide(new BigDecimal(arrangeQuantity), 0, RoundingMode.CEILING).intValue();

        int customerIndex = 0;

        for (int i = 0; i < quantityOfPages; i++) {
            List<String> arrayUsers = new ArrayList<>();
            for (int j = 0; j < arrangeQuantity; j++) {
                arrayUsers.add(customers.get(customerIndex).getPersonId());
                customerIndex++;

                // Ends the last, partial batch once every customer has been taken.
                if (customerIndex == customers.size())
                    break;
            }

            JSONObject json = new JSONObject();
            // The group is sent as the list's toString text, for example "[7, 9]", rather than as
            // a JSON array.
            json.put("group", arrayUsers.toString());

            if(!FormatUtils.isEmptyText(settings.getBarId()))
                json.put("bar_id", settings.getBarId());

            // Batches go out in order; a failure throws out of the loop, so earlier batches stay
            // sent and later ones are never attempted.
            send(json.toString());
        }

        return true;
    }
}
