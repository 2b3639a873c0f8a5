/*
 * Reverses a sale batch through the "estornarLoteVenda" route with method POST, sending the sale's
 * toJson4 data as a JSON body.
 */
package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import config.AppConfig;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.integration3.easychopp.model.Payment;

public class DropItemsJob extends IntegrationJob<DropSaleJob> {

    @SerializedName("sale")
    private final Payment sale;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.EASYCHOPP_DROP_ITEMS;
    }

    public DropItemsJob(PosIntegration hub, Payment sale) {
        super(hub, "estornarLoteVenda", "POST");
        this.jsonBody = true;
        this.sale = sale;
    }

    @Override
    public boolean run() throws Exception {
        // The key hash uses the configured user e-mail in place of a document. encodeParam also
        // sends that same value as dsEmailUsuario.
        encodeParam(AppConfig.userEmail, sale.toJson4());
        return true;
    }
}
