/*
 * Background job that sends the stored data with PUT to pos-status/{idWeb} for a local
 * point-of-sale status. After a 200 or 409 it marks the status unsynced and passes it to
 * setClosePending.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.data.mongo.PointOfSaleRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

public class PosStatusUpdateJob extends ApiJob implements BaseJob<PosStatusUpdateJob> {
    @SerializedName("uniqueId")
    private String uniqueId;
    @SerializedName("data")
    private String data;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.POS_STATUS_UPDATE;
    }

    public PosStatusUpdateJob() {
        super("pos-status", "PUT", HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CONFLICT);
    }

    public PosStatusUpdateJob(String uniqueId, String data) {
        super("pos-status", "PUT", HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CONFLICT);
        this.uniqueId = uniqueId;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean run() throws Exception {
        var posRepo = new PointOfSaleRepository();
        var posStatus = posRepo.findPosStatus(getUniqueId());

        if (posStatus == null) return false;

        // The idWeb is appended as stored, e.g. 31 gives pos-status/31. The status must exist, but
        // nothing checks that its idWeb is set.
        this.setRoute(this.getRoute() + "/" + posStatus.getIdWeb());

        HttpURLConnection http = openConnection(this.getData());
        int statusCode = http.getResponseCode();

        readAndLog(http, statusCode, this.getData());

        if (!this.getExpectedStatuses().contains(statusCode)) return false;

        // synced is cleared only after the server has accepted the update.
        posStatus.setSynced(false);
        posRepo.setClosePending(posStatus);

        return true;
    }
}
