/*
 * Updates a SAT terminal device on the remote API. run loads the stored device by SAT id or local
 * id and applies the job's data string over it with fromJson2. It then PUTs the merged JSON to
 * sat/{satId}. Only status 200 counts as success, and nothing is written back locally.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.request.TerminalDevice;
import core.data.mongo.SatConfigRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

import static app.system.FormatUtils.isEmptyText;

public class SatUpdateJob extends ApiJob implements BaseJob<SatUpdateJob> {

    @SerializedName("unique_id")
    private String uniqueId;
    @SerializedName("data")
    private String data;

    public SatUpdateJob() {
        super("sat", "PUT", 200);
    }

    public SatUpdateJob(String uniqueId, String data) {
        super("sat", "PUT", 200);
        this.uniqueId = uniqueId;
        this.data = data;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SAT_UPDATE;
    }

    @Override
    public boolean run() throws Exception {
        final SatConfigRepository satConfigRepository = new SatConfigRepository();
        // The stored device is the base; fields from data are applied over it, and the result is
        // cast back to TerminalDevice.
        final TerminalDevice TerminalDevice = (TerminalDevice) satConfigRepository.findBySatOrId(uniqueId).fromJson2(data);

        String data = TerminalDevice.toJson4();
        JSONObject jsonData = new JSONObject(data);

        // As when storing, an empty model is removed before sending.
        if (jsonData.has("model") && isEmptyText(jsonData.optString("model"))) {
            jsonData.remove("model");
        }

        // For SAT id 12 the route becomes sat/12.
        setRoute(getRoute() + "/" + TerminalDevice.getSatId());

        HttpURLConnection c = openConnection(jsonData.toString());

        int responseCode = c.getResponseCode();
        readAndLog(c, responseCode, jsonData.toString());

        List<Integer> expectedStatuses = getExpectedStatuses();
        return expectedStatuses.contains(responseCode);

    }
}
