/*
 * Sends a debit payment to the "addDebito" route with method POST. The job reports
 * EASYCHOPP_REMOVE_CREDIT as its type.
 */
package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.loyalty.DebitPayment;

public class AddDebitJob extends IntegrationJob<AddDebitJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.EASYCHOPP_REMOVE_CREDIT;
    }

    public AddDebitJob(PosIntegration hub, DebitPayment debit) {
        super(hub, "addDebito", "POST");
        this.debit = debit;
    }

    @SerializedName("debit")
    private DebitPayment debit;

    @Override
    public boolean run() throws Exception {
        // The debit's document feeds the request key hash. encodeParam throws on any rejected
        // reply, so reaching the return means the remote accepted the debit.
        encodeParam(debit.getDocument(), debit.toJson4());
        return true;
    }
}
