/*
 * Reports received customers to the remote side by posting their subtitles to "confirmSync" as a
 * "document" array, with an optional bar_id. One request covers the whole list, and send throws if
 * the server does not confirm success.
 */
package core.remote.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.mytapp.sale.Customer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmSyncJob extends RemoteJob<ConfirmSyncJob> {
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.MYTAPP_CONFIRM_CONSUMPTION;
    }

    @SerializedName("customer")
    private List<Customer> customers;

    public ConfirmSyncJob(PosIntegration settings, List<Customer> customers){
        super(settings,"confirmSync", "POST");

        this.customers = customers;
    }

    @Override
    public boolean run() throws Exception {
        JSONArray userList = new JSONArray();
        for (Customer c : customers) {
            // Customers without a subtitle are left out rather than sent as null, so an empty or
            // all-null list still posts an empty array.
            if(c.getSubtitle() != null)
                userList.put(c.getSubtitle());
        }

        JSONObject json = new JSONObject();
        json.put("document", userList);

        if(!FormatUtils.isEmptyText(settings.getBarId()))
            json.put("bar_id", settings.getBarId());

        send(json.toString());

        return true;
    }
}
