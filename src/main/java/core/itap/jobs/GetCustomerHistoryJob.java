/*
 * Fetches a customer's full credit extract by subtitle from getFullExtractByDocument. Each entry
 * of data.moviments is parsed into a CreditMovement and kept in the moviments list. Only the
 * subtitle is used; the customer object is not kept.
 */
package core.itap.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.itap.sale.CreditMovement;
import core.itap.sale.Customer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.system.JsonUtils;

public class GetCustomerHistoryJob extends ItapJob<GetCustomerHistoryJob> {

    @SerializedName("moviments")
    private List<CreditMovement> moviments;

    public GetCustomerHistoryJob(PosIntegration tapSettings, Customer customer) {
        super(tapSettings, String.format("getFullExtractByDocument/%s", customer.getSubtitle()), "GET");
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.ITAP_CUSTOMER_HISTORY_INDEX;
    }

    public List<CreditMovement> getMoviments() {
        if (moviments == null) {
            moviments = new ArrayList<>();
        }

        return moviments;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject jsonReturn = JsonUtils.getJSONObject(executeRequestWithoutBody(), "data");

        // run returns false when either the data object or its moviments array is missing, leaving
        // the list empty. A present but empty array returns true.
        if (jsonReturn == null) {
            return false;
        }

        JSONArray jsonMoviments = JsonUtils.getJSONArray(jsonReturn, "moviments");

        if (jsonMoviments == null) {
            return false;
        }

        for (Object object : jsonMoviments) {
            // Each array element is passed to the parser as its JSON text.
            CreditMovement movement = new CreditMovement().fromJson2(object.toString());

            getMoviments().add(movement);
        }

        return true;
    }

}
