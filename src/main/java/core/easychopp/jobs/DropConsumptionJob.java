/*
 * Reverses a single transaction through the "estornarTransacaoVenda" route with method POST. The
 * transaction's toJson4 data is sent as a JSON body because jsonBody is set.
 */
package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.loyalty.Transaction;

public class DropConsumptionJob extends IntegrationJob<DropConsumptionJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.EASYCHOPP_DROP_CONSUMPTION;
    }

    public DropConsumptionJob(PosIntegration hub, Transaction transaction) {
        super(hub, "estornarTransacaoVenda", "POST");
        this.jsonBody = true;
        this.transaction = transaction;
    }

    @SerializedName("transacao")
    private final Transaction transaction;

    @Override
    public boolean run() throws Exception {
        // Unlike the sale jobs, this one derives the request key from the transaction id rather
        // than a document number.
        encodeParam(transaction.getTransactionId(), transaction.toJson4());
        return true;
    }
}
