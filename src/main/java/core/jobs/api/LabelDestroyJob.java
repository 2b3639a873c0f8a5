/*
 * Background job that deletes a label remotely with DELETE label/{idWeb}, using the idWeb of the
 * local label found by uniqueId. It sends no body and succeeds on 200 or 409.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.data.mongo.LabelDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

public class LabelDestroyJob extends ApiJob implements BaseJob<KdsStoreJob> {
    @SerializedName("uniqueId")
    private String uniqueId;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.LABEL_DESTROY;
    }

    public LabelDestroyJob() {
        super("label", "DELETE", HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CONFLICT);
    }

    public LabelDestroyJob(String uniqueId) {
        super("label", "DELETE", HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CONFLICT);
        this.uniqueId = uniqueId;
    }

    @Override
    public boolean run() throws Exception {
        var labelRepo = new LabelDao();
        var label = labelRepo.findById(this.uniqueId);
        // The local label must exist, because its idWeb is read without a null check. For example,
        // idWeb 12 yields the route label/12.
        this.setRoute(this.getRoute() + "/" + label.getIdWeb());

        HttpURLConnection http = openConnection(null);
        int statusCode = http.getResponseCode();

        readAndLog(http, statusCode, null);

        return getExpectedStatuses().contains(statusCode);
    }
}
