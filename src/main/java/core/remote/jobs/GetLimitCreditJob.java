/*
 * Asks the "getOperationType" route whether post-paid use is enabled and, if so, what credit limit
 * applies, storing the result in limitCredit. A response that is not post-paid yields a limit of
 * zero, so getLimitCredit gives a number in both cases once run succeeds.
 */
package core.remote.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.system.JsonUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import org.json.JSONObject;

public class GetLimitCreditJob extends RemoteJob<GetLimitCreditJob> {
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.MYTAPP_GET_LIMIT_CREDIT;
    }

    @SerializedName("limit_credit")
    private Double limitCredit;

    public Double getLimitCredit() {
        return limitCredit;
    }

    public GetLimitCreditJob(PosIntegration settings){
        super(settings,"getOperationType", "GET");
    }

    @Override
    public boolean run() throws Exception {
        if(!FormatUtils.isEmptyText(settings.getBarId()))
            setRoute(getRoute() + "?bar_id=" + settings.getBarId());

        JSONObject response = fetch();

        boolean postpay = JsonUtils.getJSONBooleanValue(response, "postpay");
        // When "postpay" is false, the limit is set to 0 and "limit_value" is never read.
        if(!postpay) {
            limitCredit = 0D;
            return true;
        }

        limitCredit = JsonUtils.getJSONDouble(response, "limit_value");

        return true;
    }
}
