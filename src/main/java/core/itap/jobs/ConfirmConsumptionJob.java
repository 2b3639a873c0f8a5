/*
 * Confirms consumption for a list of customers by posting their subtitles to the confirmSync
 * route, adding the bar id when it is set. Nothing is read from the reply.
 */
package core.itap.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.itap.sale.Customer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.system.FormatUtils;

public class ConfirmConsumptionJob extends ItapJob<ConfirmConsumptionJob> {

    @SerializedName("customer")
    private final List<Customer> customers;

    public ConfirmConsumptionJob(PosIntegration tapSettings, List<Customer> customers) {
        super(tapSettings, "confirmSync", "POST");

        this.customers = customers;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.ITAP_CONFIRM_CONSUMPTION;
    }

    @Override
    public boolean run() throws Exception {
        JSONArray jsonTickets = new JSONArray();

        for (Customer customer : customers) {
            // Customers without a subtitle are skipped. An empty list still sends an empty array.
            if (customer.getSubtitle() != null) {
                jsonTickets.put(customer.getSubtitle());
            }
        }

        JSONObject jsonToSend = new JSONObject();

        // The array is sent as its text rather than as a nested array, so two subtitles a and b
        // become the single string ["a","b"].
        jsonToSend.put("document", jsonTickets.toString());

        if (!FormatUtils.isEmptyText(tapSettings.getBarId())) {
            jsonToSend.put("bar_id", tapSettings.getBarId());
        }

        executeRequest(jsonToSend.toString());

        return true;
    }

}
