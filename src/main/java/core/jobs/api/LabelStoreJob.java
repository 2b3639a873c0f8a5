/*
 * Background job that creates a label remotely by posting the stored data to label and saving the
 * returned numeric id through LabelDao.updateIdWeb. A label that already has a non-empty idWeb is
 * treated as done, so repeated runs do not post it twice. On 201 the id comes from data.id in the
 * body; on 409 it comes from fetchTrackedId applied to the whole body.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.data.mongo.LabelDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import app.system.FormatUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class LabelStoreJob extends ApiJob implements BaseJob<LabelStoreJob> {
    @SerializedName("uniqueId")
    private String uniqueId;
    @SerializedName("data")
    private String data;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.LABEL_STORE;
    }

    public LabelStoreJob() {
        super("label", "POST", HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_CONFLICT);
    }

    public LabelStoreJob(String uniqueId, String data) {
        super("label", "POST", HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_CONFLICT);
        this.uniqueId = uniqueId;
        this.data = data;
    }

    @Override
    public boolean run() throws Exception {
        var labelDao = new LabelDao();
        var label = labelDao.findById(this.uniqueId);
        var idWeb = label.getIdWeb();

        if (!FormatUtils.isEmptyText(idWeb)) return true;

        HttpURLConnection http = openConnection(this.data);
        int statusCode = http.getResponseCode();

        var body = readAndLog(http, statusCode, this.data);

        if (!getExpectedStatuses().contains(statusCode)) return false;

        String newRemoteId;

        if (statusCode == HttpURLConnection.HTTP_CONFLICT)
            newRemoteId = fetchTrackedId(new JSONObject(body));
        else {
            JSONObject jsonResponse = new JSONObject(body);
            JSONObject json = jsonResponse.getJSONObject("data");
            newRemoteId = json.optString("id");
        }

        // An id that does not parse as an integer, such as the empty string optString gives for a
        // missing key, fails the job and leaves idWeb unset.
        Integer parsedIdWeb = FormatUtils.parseIntegerOrNull(newRemoteId);
        if (FormatUtils.isNull(parsedIdWeb)) return false;

        labelDao.updateIdWeb(this.uniqueId, parsedIdWeb);

        return true;
    }
}
