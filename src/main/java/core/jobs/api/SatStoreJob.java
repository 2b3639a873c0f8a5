/*
 * Registers a SAT terminal device on the remote API and writes the returned id into the device
 * object. run serializes the device with toJson4, drops an empty model field and posts the result.
 * A 201 gives the id in data.id, and a 409 gives it through fetchTrackedId. Callers read the
 * updated device through getSatDocument.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.request.TerminalDevice;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

import static app.system.FormatUtils.isEmptyText;

public class SatStoreJob extends ApiJob implements BaseJob<SatStoreJob> {

    @SerializedName("unique_id")
    private String uniqueId;
    @SerializedName("data")
    private String data;
    /**
     * Source of the request payload, and receiver of the SAT id on success.
     */
    private TerminalDevice satDocument;

    public SatStoreJob() {
        super("sat", "POST", 201, 409);
    }

    public SatStoreJob(String uniqueId, TerminalDevice satDocument) {
        super("sat", "POST", 201, 409);
        this.uniqueId = uniqueId;
        this.satDocument = satDocument;
    }

    public SatStoreJob(String uniqueId, String data) {
        // Parses data into a TerminalDevice with fromJson2 and also keeps the raw string.
        this(uniqueId, new TerminalDevice().fromJson2(data));
        this.data = data;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SAT_STORE;
    }

    public TerminalDevice getSatDocument() {
        return satDocument;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject data = new JSONObject(satDocument.toJson4());

        // A model key holding an empty string is removed, so {"model":""} is sent without model.
        if (data.has("model") && isEmptyText(data.optString("model"))) {
            data.remove("model");
        }

        HttpURLConnection c = openConnection(data.toString());

        int responseCode = c.getResponseCode();
        String responseMessage = readAndLog(c, responseCode, data.toString());

        List<Integer> expectedStatuses = getExpectedStatuses();
        if (!expectedStatuses.contains(responseCode)) return false;

        String satId;
        // Both branches read from the response's data object; a body without data throws from
        // getJSONObject.
        if (responseCode == 409) { // Conflict
            satId = fetchTrackedId(new JSONObject(responseMessage).getJSONObject("data"));
        } else {
            JSONObject json = new JSONObject(responseMessage);
            JSONObject jsonData = json.getJSONObject("data");

            satId = jsonData.optString("id");
        }
        // An empty id from either branch fails the job and leaves the device's SAT id unchanged.
        if (FormatUtils.isEmptyText(satId)) {
            return false;
        }

        satDocument.setSatId(satId);

        return true;
    }
}
