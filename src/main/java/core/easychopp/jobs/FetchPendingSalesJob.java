/*
 * Lists sales awaiting payment for the configured branch from
 * "getTransacoesPendentesPagamentoFilial". run requires a bar id in the settings and sends it both
 * as "idFilial" and as the key document. Each element of the reply's "Clientes" array is parsed
 * into a Payment and collected for getSales.
 */
package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.JsonUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.integration3.IntegrationException;
import core.integration3.easychopp.model.Payment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchPendingSalesJob extends IntegrationJob<FetchPendingSalesJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.EASYCHOPP_CONSUMPTION_NO_SYNC_INDEX;
    }

    public FetchPendingSalesJob(PosIntegration hub) {
        super(hub, "getTransacoesPendentesPagamentoFilial", "GET");
    }

    @SerializedName("sales")
    private List<Payment> sales;

    /**
     * Created lazily, so callers never see null, even when run returned false.
     */
    public List<Payment> getSales() {
        if (sales == null)
            sales = new ArrayList<>();
        return sales;
    }

    @Override
    public boolean run() throws Exception {
        // A missing or empty bar id is rejected with IntegrationException before any network call.
        if (settings.getBarId() == null || settings.getBarId().isEmpty())
            throw new IntegrationException("Obrigatório informar o id da filial.");

        JSONObject data = new JSONObject()
                .put("idFilial", settings.getBarId());

        JSONObject response = encodeParam(settings.getBarId(), data.toString());
        if (response == null)
            return false;

        // The pending sales arrive under the "Clientes" key. If that key is absent, run returns
        // false instead of throwing.
        JSONArray clientes = JsonUtils.getJSONArray(response, "Clientes");
        if (clientes == null)
            return false;

        for (Object o : clientes)
            getSales().add(new Payment().fromJson2(o.toString()));

        return true;
    }
}
