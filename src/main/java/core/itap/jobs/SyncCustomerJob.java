/*
 * Marks customers as synced by posting their person ids to setCustomerSync in groups of up to 400,
 * one request per group, each with bar_id when it is set.
 */
package core.itap.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.itap.sale.Customer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.system.FormatUtils;

public class SyncCustomerJob extends ItapJob<SyncCustomerJob> {

    @SerializedName("customer")
    private final List<Customer> customer;

    public SyncCustomerJob(PosIntegration tapSettings, List<Customer> customer) {
        super(tapSettings, "setCustomerSync", "POST");

        this.customer = customer;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.ITAP_SYNC_CUSTOMER;
    }

    @Override
    public boolean run() throws Exception {
        int customersLimit = 400;

        // Person ids are sent in groups of at most customersLimit per request
        int jListSize = new BigDecimal(customer.size()).divide(new BigDecimal(customersLimit), 0, RoundingMode.CEILING).intValue();

        // x is shared by all groups and moves through the list once, so each customer lands in
        // exactly one group.
        int x = 0;

        // The group count is rounded up: 950 customers give 3 requests of 400, 400 and 150 ids. An
        // empty list sends nothing and run returns true.
        for (int i = 0; i < jListSize; i++) {
            List<String> jListIds = new ArrayList<>();

            for (int y = 0; y < customersLimit; y++) {
                jListIds.add(customer.get(x).getPersonId());

                x++;

                // The break ends the last, shorter group once every customer has been used.
                if (x == customer.size()) {
                    break;
                }
            }

            JSONObject jsonToSend = new JSONObject();

            // The group is sent as the list's text form, such as [7, 9], not as a JSON array. If a
            // request fails it throws, and the remaining groups are not sent.
            jsonToSend.put("group", jListIds.toString());

            if (!FormatUtils.isEmptyText(tapSettings.getBarId())) {
                jsonToSend.put("bar_id", tapSettings.getBarId());
            }

            executeRequest(jsonToSend.toString());
        }

        return true;
    }

}
