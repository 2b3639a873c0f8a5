/*
 * Posts a stored canceled-sale payload after checking that it reads as a Payment and passes
 * validate. When that check throws, the error is printed and run returns true without sending
 * anything. Otherwise the result is whether the status appears in getExpectedStatuses.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.model2.Payment;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SaleLogStoreJob extends ApiJob implements BaseJob<SaleLogStoreJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SALE_LOG_STORE;
    }

    @SerializedName("uniqueId")
    private String mUniqueId;

    @SerializedName("data")
    private String mPayload;

    public SaleLogStoreJob() {
        super("canceled-sales", "POST", 201, 409);
    }

    public SaleLogStoreJob(String uniqueId, String payload) {
        super("canceled-sales", "POST", 201, 409);
        this.mUniqueId = uniqueId;
        this.mPayload = payload;
    }

    @Override
    public boolean run() throws Exception {
        // Parsed before the try, so a payload that is not JSON throws out of run instead of
        // returning true.
        final JSONObject json = new JSONObject(mPayload);

        try {
            final Payment payment = new Payment();
            payment.fromJson2(mPayload).validate();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }

        // The body sent is this JSONObject serialized again, not the raw payload string.
        final HttpURLConnection conn = openConnection(json.toString());
        final int statusCode = conn.getResponseCode();
        readAndLog(conn, statusCode, json.toString());

        return getExpectedStatuses().contains(statusCode);
    }
}
