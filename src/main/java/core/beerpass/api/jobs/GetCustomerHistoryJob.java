/*
 * Loads a customer's movement history from getFullExtractByDocument/ plus the subtitle. It reads
 * the moviments array nested inside data and parses each entry into a Movement. The customer is
 * used only to build the route and is not kept.
 */
package core.beerpass.api.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.JsonUtils;
import core.beerpass.model.Customer;
import core.beerpass.model.Movement;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCustomerHistoryJob extends AuthenticatedApiJob<GetCustomerHistoryJob> {

    /**
     * Serialized under moviments, the same key that run reads from the response.
     */
    @SerializedName("moviments")
    private List<Movement> movements;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.BEERPASS_CUSTOMER_HISTORY_INDEX;
    }

    public GetCustomerHistoryJob(PosIntegration pos, Customer customer) {
        super(pos, String.format("getFullExtractByDocument/%s", customer.getSubtitle()), "GET");
    }

    public List<Movement> getMovements() {
        if (movements == null) {
            movements = new ArrayList<>();
        }

        return movements;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject json = JsonUtils.getJSONObject(fetchJson(), "data");
        // If either the data object or the moviments array is missing, run returns false and the
        // list is untouched. An empty array returns true.
        if (json == null) return false;
        JSONArray jsonArray = JsonUtils.getJSONArray(json, "moviments");
        if (jsonArray == null)
            return false;
        for (Object object : jsonArray) {
            getMovements().add(new Movement().fromJson2(object.toString()));
        }

        return true;
    }
}
