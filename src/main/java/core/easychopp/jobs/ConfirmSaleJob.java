/*
 * Confirms a sale's payment through the "addPagamentoTransacoes" route with method POST.
 */
package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.integration3.easychopp.model.Payment;

public class ConfirmSaleJob extends IntegrationJob<ConfirmSaleJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.EASYCHOPP_CONFIRM_SALE;
    }

    public ConfirmSaleJob(PosIntegration hub, Payment sale) {
        super(hub, "addPagamentoTransacoes", "POST");
        // Setting jsonBody stops encodeParam from adding the form-urlencoded Content-Type header,
        // so the payload is sent as plain JSON text.
        this.jsonBody = true;
        this.sale = sale;
    }

    @SerializedName("sale")
    private Payment sale;

    @Override
    public boolean run() throws Exception {
        // Keyed by the sale's document number.
        encodeParam(sale.getDocumentNumber(), sale.toJson4());
        return true;
    }
}
