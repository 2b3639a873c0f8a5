/*
 * Confirms a push notification to the remote API by posting the job's data string unchanged. A 200
 * or a 409 both count as success, and the response body is only logged.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;
import java.util.List;

public class SyncNotificationJob extends ApiJob implements BaseJob<KdsStoreJob> {

    @SerializedName("uniqueId")
    private String uniqueId;
    @SerializedName("data")
    private String data;

    public SyncNotificationJob() {
        // A 409 is accepted alongside 200, so run returns true for it as well.
        super("push-notification/app-confirmed", "POST", 200, 409);
    }

    public SyncNotificationJob(String uniqueId, String data) {
        super("push-notification/app-confirmed", "POST", 200, 409);
        this.uniqueId = uniqueId;
        this.data = data;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SYNC_NOTIFICATION;
    }

    @Override
    public boolean run() throws Exception {

        HttpURLConnection c = openConnection(data);
        int responseCode = c.getResponseCode();

        readAndLog(c, responseCode, data);

        List<Integer> expectedStatuses = getExpectedStatuses();
        return expectedStatuses.contains(responseCode);
    }
}
