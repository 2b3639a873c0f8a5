/*
 * Posts the payment's JSON to removeCredit; the job succeeds only if the shared response check
 * passes.
 */
package core.beerpass.api.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.model.Payment;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

public class RemoveCreditJob extends AuthenticatedApiJob<RemoveCreditJob> {

    @SerializedName("payment")
    private final Payment payment;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.BEERPASS_REMOVE_CREDIT;
    }

    public RemoveCreditJob(PosIntegration pos, Payment payment) {
        super(pos,"removeCredit","POST");

        this.payment = payment;
    }

    @Override
    public boolean run() throws Exception {
        // A rejected removal throws IntegrationException out of run, so false is never returned.
        sendRequest(payment.toJson());
        return true;
    }
}
