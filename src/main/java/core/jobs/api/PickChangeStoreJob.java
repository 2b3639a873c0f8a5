/*
 * Background job that posts a pick change to pick-change with its point-of-sale status replaced by
 * that status's remote id. Both the pick change and its pos status must exist locally, or the job
 * fails before any request. The remote id comes from data.id of a 201 body or, on 409, from
 * fetchTrackedId on data. It is then saved through updatePickChange.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.data.mongo.PointOfSaleRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class PickChangeStoreJob extends ApiJob implements BaseJob<PickChangeStoreJob> {
    @SerializedName("uniqueId")
    private String uniqueId;
    @SerializedName("data")
    private String data;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.PICK_CHANGE_STORE;
    }

    public PickChangeStoreJob() {
        super("pick-change", "POST", HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_CONFLICT);
    }

    public PickChangeStoreJob(String uniqueId, String data) {
        super("pick-change", "POST", HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_CONFLICT);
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
        var pickChange = posRepo.findPickChange(getUniqueId());

        if (pickChange == null) return false;

        var posStatus = posRepo.findPosStatus(pickChange.getPosStatusId());

        if (posStatus == null) return false;

        var json = new JSONObject(getData());
        // The value in data is overwritten. For example, a status whose idWeb is 8 sends
        // pos_status_id 8. If that idWeb is null, org.json drops the key instead.
        json.put("pos_status_id", posStatus.getIdWeb());

        HttpURLConnection http = openConnection(json.toString());
        int statusCode = http.getResponseCode();

        var body = readAndLog(http, statusCode, json.toString());

        if (!getExpectedStatuses().contains(statusCode)) return false;

        JSONObject jsonResponse = new JSONObject(body).getJSONObject("data");

        String newRemoteId;

        if (statusCode == HttpURLConnection.HTTP_CONFLICT) {
            newRemoteId = fetchTrackedId(jsonResponse);
            if (newRemoteId == null) return false;
        } else {
            // getLong throws if data.id is missing or not numeric, so a malformed 201 reply ends
            // in an exception rather than false.
            newRemoteId = String.valueOf(jsonResponse.getLong("id"));
        }

        pickChange.setIdWeb(newRemoteId);
        posRepo.updatePickChange(posStatus, pickChange);

        return true;
    }
}
