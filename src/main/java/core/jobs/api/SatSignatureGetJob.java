/*
 * Fetches a signature string from the remote API; callers read it through getSignature after run.
 * Unlike most jobs here, an unexpected status throws ApiException with the code and the logged
 * body instead of returning false.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import exceptions.ApiException;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

public class SatSignatureGetJob extends ApiJob implements BaseJob<SatSignatureGetJob> {

    @SerializedName("signature")
    private String signature;

    public SatSignatureGetJob() {
        super("sat/signature", "GET", 200);
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SAT_SIGNATURE_GET;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public boolean run() throws Exception {
        HttpURLConnection c = openConnection(null);
        int responseCode = c.getResponseCode();
        String log = readAndLog(c, responseCode, null);

        List<Integer> expectedStatuses = getExpectedStatuses();
        // Only 200 is accepted.
        if (!expectedStatuses.contains(responseCode))
            throw new ApiException(responseCode, log);

        JSONObject responseData = new JSONObject(log)
                .optJSONObject("data");

        // optString gives an empty string when data has no signature key.
        signature = responseData.optString("signature");

        return true;
    }

}
