/*
 * Asks the remote side to reverse a stored sale through the "reversalSale" route, posting the sale
 * id and a justification with an optional bar_id.
 */
package core.remote.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import org.json.JSONObject;

public class ReverseSaleJob extends RemoteJob<ReverseSaleJob> {
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.MYTAPP_DESTROY_SALE;
    }

    @SerializedName("sale_id")
    private String saleId;

    @SerializedName("justification")
    private String justification;

    public ReverseSaleJob(PosIntegration settings, String saleId, String justification){
        super(settings,"reversalSale", "POST");

        this.saleId = saleId;
        this.justification = justification;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject json = new JSONObject();
        // The request body uses the key "sales_id"; the field's own serialized name plays no part
        // in this body.
        json.put("sales_id", saleId);
        // A null or empty justification is replaced by a default text, so the server always
        // receives a non-empty value.
        json.put("justification", justification == null || justification.isEmpty() ? "Venda cancelada." : justification);

        if(!FormatUtils.isEmptyText(settings.getBarId()))
            json.put("bar_id", settings.getBarId());

        send(json.toString());

        return true;
    }
}
