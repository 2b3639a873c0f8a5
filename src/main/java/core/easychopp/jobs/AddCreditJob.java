/*
 * Sends a credit payment to the integration's "addCredito" route with method POST. run serializes
 * the payment with toJson4 and passes it to encodeParam, which uses the payment's document for the
 * request key. A failed reply is thrown, so returning at all means success.
 */
package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.loyalty.CreditPayment;

public class AddCreditJob extends IntegrationJob<AddCreditJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.EASYCHOPP_ADD_CREDIT;
    }

    public AddCreditJob(PosIntegration hub, CreditPayment credit) {
        super(hub, "addCredito", "POST");
        this.credit = credit;
    }


    @SerializedName("credit")
    private CreditPayment credit;

    @Override
    public boolean run() throws Exception {
        encodeParam(credit.getDocument(), credit.toJson4());
        return true;
    }
}
