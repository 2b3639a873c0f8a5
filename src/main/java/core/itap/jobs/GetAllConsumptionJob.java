/*
 * Fetches consumption records with a GET to getAllConsumption, scoped by bar id when one is set.
 * Each record key becomes a Sale whose document is that key. Parsed sales collect in the sales
 * list, which getSales returns once run has finished; the getter creates the list on first use, so
 * it is never null.
 */
package core.itap.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.itap.sale.Sale;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.system.FormatUtils;

public class GetAllConsumptionJob extends ItapJob<GetAllConsumptionJob> {

    @SerializedName("sales")
    private List<Sale> sales;

    public GetAllConsumptionJob(PosIntegration tapSettings) {
        super(tapSettings, "getAllConsumption", "GET");
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.ITAP_CONSUMPTION_NO_SYNC_INDEX;
    }

    public List<Sale> getSales() {
        if (sales == null) {
            sales = new ArrayList<>();
        }

        return sales;
    }

    @Override
    public boolean run() throws Exception {
        if (!FormatUtils.isEmptyText(tapSettings.getBarId())) {
            // The bar id is appended as a query string to the route stored on the job.
            setRoute(getRoute() + "?bar_id=" + tapSettings.getBarId());
        }

        JSONObject jsonReturn = executeRequestWithoutBody();

        JSONArray jsonSales = jsonReturn.getJSONArray("data");

        if (jsonSales == null) {
            return true;
        }

        // Each element of data is cast to an object, and every key except sync_users_pending is
        // read as a sale. For example, {"123": {...}} adds one sale with document 123.
        for (JSONObject jRecord : (Iterable<JSONObject>) (Iterable) jsonSales) {
            for (String key : jRecord.keySet()) {
                if (key != null && !key.equals("sync_users_pending")) {
                    Sale sale = new Sale().fromJson2(jRecord.get(key).toString());

                    sale.setDocument(key);

                    getSales().add(sale);
                }
            }
        }

        return true;
    }

}
