/*
 * Looks up consumption through getConsumption/ plus the query, and turns each entry under data
 * into a Sale. Each sale's document is its key, and the sales are collected in a list in the key
 * iteration order of the JSON object.
 */
package core.beerpass.api.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.JsonUtils;
import core.beerpass.model.Sale;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchConsumptionJob extends AuthenticatedApiJob<SearchConsumptionJob> {

    @SerializedName("sales")
    private List<Sale> sales;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.BEERPASS_SEARCH_CONSUMPTION;
    }

    public SearchConsumptionJob(PosIntegration pos, String query) {
        super(pos, String.format("getConsumption/%s", query), "GET");
    }

    public List<Sale> getSales() {
        if (sales == null) {
            sales = new ArrayList<>();
        }

        return sales;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject json = JsonUtils.getJSONObject(fetchJson(), "data");
        // A missing data object counts as no matches and returns true, unlike the customer list
        // jobs, which return false.
        if (json == null)
            return true;
        for (String key : json.keySet()) {
            // As in the paged consumption fetch, the sync_users_pending key is never parsed as a
            // sale.
            if (!"sync_users_pending".equals(key)) {
                Sale sale = new Sale().fromJson2(json.get(key).toString());
                sale.setDocument(key);
                getSales().add(sale);
            }
        }

        return true;
    }
}
