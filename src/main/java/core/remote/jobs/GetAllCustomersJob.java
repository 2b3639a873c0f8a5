/*
 * Fetches one page of customers from "getAllCustomers". Each element of the response's "data"
 * array is parsed into a Customer and collected in the list returned by getCustomers.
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

public class GetAllCustomersJob extends RemoteJob<GetAllCustomersJob> {
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.MYTAPP_GET_ALL_CUSTOMERS;
    }

    @SerializedName("customers")
    private List<Customer> customers;

    @SerializedName("page")
    private final Integer page;

    public List<Customer> getCustomers() {
        if(customers == null)
            customers = new ArrayList<>();

        return customers;
    }

    public GetAllCustomersJob(PosIntegration settings, Integer page){
        super(settings,"getAllCustomers", "GET");

        this.page = page;
    }

    @Override
    public boolean run() throws Exception {
        if(!FormatUtils.isNull(page))
            setRoute(getRoute() + "?page=" + page);

        JSONObject response = fetch();

        JSONArray customers = JsonUtils.getJSONArray(response, "data");
        // A response without a "data" array makes run return false and leaves the list empty.
        if(customers == null)
            return false;

        for(Object o : customers)
            getCustomers().add((Customer) new Customer().fromJson2(o.toString()));

        return true;
    }
}
