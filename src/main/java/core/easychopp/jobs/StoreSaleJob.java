/*
 * Stores a sale batch through the "AddVendaLote" route with method POST and a JSON body. It then
 * writes the balance returned by the integration back onto the sale object passed in.
 */
package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.integration3.easychopp.model.Payment;

import org.json.JSONObject;

public class StoreSaleJob extends IntegrationJob<StoreSaleJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.EASYCHOPP_STORE_SALE;
    }

    public StoreSaleJob(PosIntegration hub, Payment sale) {
        super(hub, "AddVendaLote", "POST");
        this.jsonBody = true;
        this.sale = sale;
    }

    @SerializedName("sale")
    private Payment sale;

    @Override
    public boolean run() throws Exception {
        JSONObject json = encodeParam(sale.getDocumentNumber(), sale.toJson4());
        // The reply's vlSaldoAtual updates the caller's sale. If that key is absent, getDouble
        // throws a JSONException, so run fails even though the remote call itself succeeded.
        if (!FormatUtils.isNull(json))
            sale.setCurrentBalance(json.getDouble("vlSaldoAtual"));
        return true;
    }
}
