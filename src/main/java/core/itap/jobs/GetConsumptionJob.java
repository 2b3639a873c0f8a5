/*
 * Looks up consumption for one sale id, which is placed in the getConsumption route path. Each key
 * of the reply's data object becomes a Sale whose document is that key, and results collect in the
 * sales list read through getSales.
 */
package core.itap.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.itap.sale.Sale;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.system.FormatUtils;
import app.system.JsonUtils;

public class GetConsumptionJob extends ItapJob<GetConsumptionJob> {

    @SerializedName("sales")
    private List<Sale> sales;

    public GetConsumptionJob(PosIntegration tapSettings, String saleId) {
        super(tapSettings, String.format("getConsumption/%s", saleId), "GET");
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.ITAP_SEARCH_CONSUMPTION;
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
            setRoute(getRoute() + "?bar_id=" + tapSettings.getBarId());
        }

        JSONObject jsonReturn = JsonUtils.getJSONObject(executeRequestWithoutBody(), "data");

        if (jsonReturn == null) {
            // A missing data object is not treated as an error: run still returns true, leaving
            // the list empty.
            return true;
        }

        for (String key : jsonReturn.keySet()) {
            // sync_users_pending sits beside the sale keys and is skipped. A data object holding
            // only that key yields no sales.
            if (!"sync_users_pending".equals(key)) {
                Sale sale = new Sale().fromJson2(jsonReturn.get(key).toString());

                sale.setDocument(key);

                getSales().add(sale);
            }
        }

        return true;
    }

}
