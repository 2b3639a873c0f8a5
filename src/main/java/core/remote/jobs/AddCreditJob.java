/*
 * Posts a sale payment to the remote "addCredit" route as a credit top-up. run builds the body
 * from the payment's toJson4 output and adds bar_id when the integration settings carry one. It
 * then hands the body to send, which throws on any failed call, so a return of true means the
 * server reported success.
 */
package core.remote.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.mytapp.sale.SalePayment;

import org.json.JSONObject;

public class AddCreditJob extends RemoteJob<AddCreditJob> {
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.MYTAPP_ADD_CREDIT;
    }

    @SerializedName("payment")
    private SalePayment payment;

    public AddCreditJob(PosIntegration settings, SalePayment payment){
        super(settings,"addCredit", "POST");

        this.payment = payment;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject json = new JSONObject(payment.toJson4());

        if(!FormatUtils.isEmptyText(settings.getBarId()))
            json.put("bar_id", settings.getBarId());

        send(json.toString());

        return true;
    }
}
