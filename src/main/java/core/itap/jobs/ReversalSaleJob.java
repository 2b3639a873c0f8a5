/*
 * Asks the server to reverse a sale by posting its id and a justification to reversalSale, adding
 * bar_id when it is set.
 */
package core.itap.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import org.json.JSONObject;

import app.system.FormatUtils;

public class ReversalSaleJob extends ItapJob<ReversalSaleJob> {

    @SerializedName("sale_id")
    private final String saleId;

    @SerializedName("justification")
    private final String justification;

    public ReversalSaleJob(PosIntegration tapSettings, String saleId, String justification) {
        super(tapSettings, "reversalSale", "POST");

        this.saleId = saleId;
        this.justification = justification;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.ITAP_DESTROY_SALE;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject jsonToSend = new JSONObject();

        jsonToSend.put("sales_id", saleId);
        // A null or empty justification is replaced by a fixed default text, so the field is
        // always sent.
        jsonToSend.put("justification", justification == null || justification.isEmpty() ? "Venda cancelada." : justification);

        if (!FormatUtils.isEmptyText(tapSettings.getBarId())) {
            jsonToSend.put("bar_id", tapSettings.getBarId());
        }

        // The reply is not read. run returns true only if no exception was thrown.
        executeRequest(jsonToSend.toString());

        return true;
    }

}
