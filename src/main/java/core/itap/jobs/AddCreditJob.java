/*
 * Posts a payment to the addCredit route. run uses the payment's JSON form as the request body,
 * adds bar_id when the settings carry one, and sends it through the shared request helper.
 */
package core.itap.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.itap.sale.Payment;

import org.json.JSONObject;

import app.system.FormatUtils;

public class AddCreditJob extends ItapJob<AddCreditJob> {

    @SerializedName("payment")
    private final Payment payment;

    public AddCreditJob(PosIntegration tapSettings, Payment payment) {
        super(tapSettings, "addCredit", "POST");

        this.payment = payment;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.ITAP_ADD_CREDIT;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject jsonToSend = new JSONObject(payment.toJson4());

        if (!FormatUtils.isEmptyText(tapSettings.getBarId())) {
            jsonToSend.put("bar_id", tapSettings.getBarId());
        }

        // The reply is not read. A failed call throws out of run, so reaching the return means the
        // server accepted the request.
        executeRequest(jsonToSend.toString());

        return true;
    }

}
