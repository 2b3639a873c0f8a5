/*
 * Cancels a sale by posting its id and a justification to reversalSale.
 */
package core.beerpass.api.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import org.json.JSONObject;

public class ReverseSaleJob extends AuthenticatedApiJob<ReverseSaleJob> {

    @SerializedName("sale_id")
    private final String saleId;

    @SerializedName("justification")
    private final String justification;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.BEERPASS_DESTROY_SALE;
    }

    public ReverseSaleJob(PosIntegration pos, String saleId, String justification) {
        super(pos, "reversalSale", "POST");

        this.saleId = saleId;
        this.justification = justification;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject json = new JSONObject();
        json.put("sales_id",saleId);
        // A null or empty justification is replaced by a fixed default text, so the body always
        // carries one.
        json.put("justification", justification != null && !justification.isEmpty() ? this.justification : "Venda cancelada.");

        // Only success matters; the returned JSON is discarded.
        sendRequest(json.toString());

        return true;
    }
}
