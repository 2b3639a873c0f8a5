/*
 * Looks up the consumptions for one id at "getConsumption/<id>", with an optional bar_id query.
 * The response's "data" object maps document keys to sales. Each one is parsed into a Sale, given
 * its document, and appended to the list from getSales, the same handling GetAllConsumptionJob
 * applies to its full listing.
 */
package core.remote.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.system.JsonUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.mytapp.sale.Sale;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SearchConsumptionJob extends RemoteJob<SearchConsumptionJob> {
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.MYTAPP_SEARCH_CONSUMPTION;
    }

    @SerializedName("sales")
    private List<Sale> sales;

    public List<Sale> getSales() {
        if(sales == null)
            sales = new ArrayList<>();

        return sales;
    }

    public SearchConsumptionJob(PosIntegration settings, String id){
        super(settings, String.format("getConsumption/%s", id), "GET");
    }

    @Override
    public boolean run() throws Exception {
        if(!FormatUtils.isEmptyText(settings.getBarId()))
            setRoute(getRoute() + "?bar_id=" + settings.getBarId());

        JSONObject response = fetch();

        JSONObject data = JsonUtils.getJSONObject(response, "data");
        // A missing "data" object is treated as success with no results.
        if(data == null)
            return true;

        Iterator<String> keys = data.keySet().iterator();

        while (keys.hasNext()) {
            String document = keys.next();

            // Calling equals on the literal also copes with a null key; this entry is skipped
            // rather than parsed as a sale.
            if("sync_users_pending".equals(document))
                continue;

            Sale sale = new Sale().fromJson2(data.get(document).toString());
            sale.setDocument(document);

            getSales().add(sale);
        }

        return true;
    }
}
