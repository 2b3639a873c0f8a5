/*
 * Reads a customer's credit movement history from "getFullExtractByDocument/<subtitle>". run
 * expects a "data" object holding a "moviments" array. It parses each entry into a CreditMovement
 * and appends it to the list from getMovements; the customer is used only to build the route.
 */
package core.remote.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.JsonUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.mytapp.sale.CreditMovement;
import core.mytapp.sale.Customer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCustomerHistoryJob extends RemoteJob<GetCustomerHistoryJob> {
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.MYTAPP_CUSTOMER_HISTORY_INDEX;
    }

    /**
     * The serialized name keeps the server's spelling, "moviments".
     */
    @SerializedName("moviments")
    private List<CreditMovement> movements;

    public List<CreditMovement> getMovements() {
        if(movements == null)
            movements = new ArrayList<>();

        return movements;
    }

    public GetCustomerHistoryJob(PosIntegration settings, Customer customer){
        super(settings, String.format("getFullExtractByDocument/%s", customer.getSubtitle()), "GET");
    }

    @Override
    public boolean run() throws Exception {
        JSONObject response = fetch();

        JSONObject data = JsonUtils.getJSONObject(response, "data");
        if(data == null)
            return false;

        JSONArray moviments = JsonUtils.getJSONArray(data, "moviments");
        if(moviments == null)
            return false;

        for(Object o : moviments)
            getMovements().add(new CreditMovement().fromJson2(o.toString()));

        return true;
    }
}
