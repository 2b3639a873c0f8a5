/*
 * Background job that sends the stored label data with PUT to label/{idWeb}, using the idWeb of
 * the local label found by uniqueId. It succeeds on 200 or 409 and changes nothing locally
 * afterwards.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.data.mongo.LabelDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

public class LabelUpdateJob extends ApiJob implements BaseJob<KdsStoreJob> {
    @SerializedName("uniqueId")
    private String uniqueId;
    @SerializedName("data")
    private String data;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.LABEL_UPDATE;
    }

    public LabelUpdateJob() {
        super("label", "PUT", HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CONFLICT);
    }

    public LabelUpdateJob(String uniqueId, String data) {
        super("label", "PUT", HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CONFLICT);
        this.uniqueId = uniqueId;
        this.data = data;
    }

    @Override
    public boolean run() throws Exception {
        var labelRepo = new LabelDao();
        var label = labelRepo.findById(this.uniqueId);
        // The label record must exist. Its idWeb is appended as it stands, with no check that it
        // has been set.
        this.setRoute(this.getRoute() + "/" + label.getIdWeb());

        HttpURLConnection http = openConnection(this.data);
        int statusCode = http.getResponseCode();

        readAndLog(http, statusCode, this.data);

        return getExpectedStatuses().contains(statusCode);
    }
}
