/*
 * Sends one post-paid consumption to the "applyPostPaidDiscount" route. The body nests the sale
 * under its document key inside "data", which is the same document-to-sale shape that
 * GetAllConsumptionJob reads back, and adds bar_id when one is set.
 */
package core.remote.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.mytapp.sale.Sale;

import org.json.JSONObject;

public class ApplyPostPaidDiscountJob extends RemoteJob<ApplyPostPaidDiscountJob> {
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.MYTAPP_STORE_DISCOUNT_CONSUMPTION;
    }

    @SerializedName("consumption")
    private final Sale consumption;

    public ApplyPostPaidDiscountJob(PosIntegration settings, Sale consumption){
        super(settings,"applyPostPaidDiscount", "POST");
        this.consumption = consumption;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject consumptionJson = new JSONObject();
        // The consumption's document becomes the JSON key, so it must be non-null or org.json
        // rejects the put; for example, document "123" gives {"data":{"123":{...sale...}}}.
        consumptionJson.put(consumption.getDocument(), new JSONObject(consumption.toJson4()));

        JSONObject json = new JSONObject();
        json.put("data", consumptionJson);

        if(!FormatUtils.isEmptyText(settings.getBarId()))
            json.put("bar_id", settings.getBarId());

        send(json.toString());

        return true;
    }
}
