/*
 * Background job that creates a point-of-sale status remotely by posting the stored data to
 * pos-status and saving the remote id on the local status through setPosStatusIdWeb. The status
 * must already exist locally, or the job fails without a request. A 201 reply gives the id from
 * data.id. A 409 reply gives it from fetchTrackedId on data, and a null tracked id fails the job.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.data.mongo.PointOfSaleRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class PosStatusStoreJob extends ApiJob implements BaseJob<PosStatusStoreJob> {
    @SerializedName("uniqueId")
    private String uniqueId;
    @SerializedName("data")
    private String data;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.POS_STATUS_STORE;
    }

    public PosStatusStoreJob() {
        super("pos-status", "POST", HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_CONFLICT);
    }

    public PosStatusStoreJob(String uniqueId, String data) {
        super("pos-status", "POST", HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_CONFLICT);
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

        HttpURLConnection http = openConnection(this.getData());
        int statusCode = http.getResponseCode();

        var body = readAndLog(http, statusCode, this.getData());

        if (!this.getExpectedStatuses().contains(statusCode)) return false;

        JSONObject jsonResponse = new JSONObject(body).getJSONObject("data");

        String newRemoteId;

        if (statusCode == HttpURLConnection.HTTP_CONFLICT) {
            newRemoteId = fetchTrackedId(jsonResponse);
            if (newRemoteId == null) return false;
        } else {
            // getLong requires a numeric id. For example, data.id 31 is stored as the string "31",
            // while a missing id throws instead of returning false.
            newRemoteId = String.valueOf(jsonResponse.getLong("id"));
        }

        posStatus.setIdWeb(newRemoteId);
        posRepo.setPosStatusIdWeb(posStatus);

        return true;
    }
}
