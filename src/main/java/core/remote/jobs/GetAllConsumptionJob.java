/*
 * Downloads pending consumptions from "getAllConsumption" and turns them into Sale objects. The
 * response's "data" object maps each document key to a sale. run parses each entry, stamps the key
 * back onto the sale as its document, and appends it to the list that callers read through
 * getSales after run returns.
 */
package core.remote.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.mytapp.sale.Sale;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GetAllConsumptionJob extends RemoteJob<GetAllConsumptionJob> {
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.MYTAPP_CONSUMPTION_NO_SYNC_INDEX;
    }

    @SerializedName("sales")
    private List<Sale> sales;

    /**
     * Creates the list on first use, so callers get an empty list rather than null when run found
     * nothing or has not run.
     */
    public List<Sale> getSales() {
        if(sales == null)
            sales = new ArrayList<>();

        return sales;
    }

    public GetAllConsumptionJob(PosIntegration settings){
        super(settings,"getAllConsumption", "GET");
    }

    @Override
    public boolean run() throws Exception {
        if(!FormatUtils.isEmptyText(settings.getBarId()))
            setRoute(getRoute() + "?bar_id=" + settings.getBarId());

        JSONObject response = fetch();

        JSONObject data = response.optJSONObject("data");
        // A missing "data" object counts as success with no sales.
        if(data == null)
            return true;

        Iterator<String> keys = data.keySet().iterator();

        while (keys.hasNext()) {
            String document = keys.next();

            // The "sync_users_pending" key shares the data object with the document keys and is
            // skipped, never parsed as a sale.
            if(document == null || document.equals("sync_users_pending"))
                continue;

            Sale sale = new Sale().fromJson2(data.get(document).toString());
            sale.setDocument(document);

            getSales().add(sale);
        }

        return true;
    }
}
