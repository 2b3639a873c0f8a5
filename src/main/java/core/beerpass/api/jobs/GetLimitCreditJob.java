/*
 * Queries getOperationType and derives a credit limit from the reply: zero when postpay is off,
 * otherwise the response's limit_value.
 */
package core.beerpass.api.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.JsonUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import org.json.JSONObject;

public class GetLimitCreditJob extends AuthenticatedApiJob<GetLimitCreditJob> {

    @SerializedName("limit_credit")
    private Double limitCredit;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.BEERPASS_GET_LIMIT_CREDIT;
    }

    public GetLimitCreditJob(PosIntegration pos) {
        super(pos, "getOperationType", "GET");
    }

    public Double getLimitCredit() {
        return limitCredit;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject json = fetchJson();

        // optBoolean treats a missing postpay as false, so such a response yields a limit of 0
        // rather than null.
        if (!json.optBoolean("postpay")) {
            this.limitCredit = 0D;
            return true;
        }

        // Until run completes, getLimitCredit returns null.
        this.limitCredit = JsonUtils.getJSONDouble(json, "limit_value");

        return true;
    }
}
