/*
 * Reverses a sale coupon through "estornarCupomVenda" with method POST. jsonBody stays false, so
 * the request carries the form-urlencoded Content-Type header.
 */
package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.integration3.easychopp.model.Payment;

public class DropSaleJob extends IntegrationJob<DropSaleJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.EASYCHOPP_DROP_SALE;
    }

    public DropSaleJob(PosIntegration hub, Payment sale) {
        super(hub, "estornarCupomVenda", "POST");
        this.sale = sale;
    }

    @SerializedName("sale")
    private Payment sale;

    @Override
    public boolean run() throws Exception {
        // Keyed by the sale's transaction document number, not by the getDocumentNumber value that
        // the store and confirm jobs use.
        encodeParam(sale.getTransactionDocumentNumber(), sale.toJson4());
        return true;
    }
}
