/*
 * Fetches the customers the remote side lists as not yet synced from "getCustomersNoSync", with an
 * optional bar_id query. Each element of the "data" array becomes a Customer in the list read
 * through getCustomers.
 */
package core.remote.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.system.JsonUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.mytapp.sale.Customer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCustomersNoSyncJob extends RemoteJob<GetCustomersNoSyncJob> {
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.MYTAPP_CUSTOMER_NO_SYNC_INDEX;
    }

    @SerializedName("customers")
    private List<Customer> customers;

    public List<Customer> getCustomers() {
        if(customers == null)
            customers = new ArrayList<>();

        return customers;
    }

    public GetCustomersNoSyncJob(PosIntegration settings){
        super(settings,"getCustomersNoSync", "GET");
    }

    @Override
    public boolean run() throws Exception {
        if(!FormatUtils.isEmptyText(settings.getBarId()))
            setRoute(getRoute() + "?bar_id=" + settings.getBarId());

        JSONObject response = fetch();

        JSONArray customers = JsonUtils.getJSONArray(response, "data");
        // A missing "data" array returns false rather than throwing, and leaves the list empty.
        if(customers == null)
            return false;

        for(Object o : customers)
            getCustomers().add((Customer) new Customer().fromJson2(o.toString()));

        return true;
    }
}
