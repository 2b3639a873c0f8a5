/*
 * Reports a SAT terminal's status to the remote API. run parses a SatStatus from the job data and
 * validates it. It then looks up the device to fill its SAT id into the route template and PUTs
 * the status JSON. The same data, parsed as a JobLog, is what gets logged with the response.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.model2.JobLog;
import core.model2.SatStatus;
import core.request.TerminalDevice;
import core.data.mongo.SatConfigRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;
import java.util.List;

public class StatusSatLogJob extends ApiJob implements BaseJob<StatusSatLogJob> {

    @SerializedName("unique_id")
    private String uniqueId;
    @SerializedName("data")
    private String data;

    public StatusSatLogJob() {
        // %s is filled in run with the SAT id, giving e.g. sat/12/status.
        super("sat/%s/status", "PUT", 200);
    }

    public StatusSatLogJob(String uniqueId, String data) {
        super("sat/%s/status", "PUT", 200);
        this.uniqueId = uniqueId;
        this.data = data;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.STATUS_SAT_LOG;
    }

    @Override
    public boolean run() throws Exception {

        // format status - validate and to json
        SatStatus status = new SatStatus().fromJson2(data);
        try {
            status.validate();
        } catch (Exception e) {
            e.printStackTrace();
            // An invalid status is dropped: run returns true and sends no request.
            return true;
        }

        // fetch sat id from db
        TerminalDevice TerminalDevice = new SatConfigRepository().findBySatOrId(uniqueId);

        // The log receives the JobLog form of data, not the status payload that is sent.
        JobLog log = (JobLog) new JobLog().fromJson2(data);

        // fill route with satId
        setRoute(String.format(getRoute(), TerminalDevice.getSatId()));

        HttpURLConnection c = openConnection(status.toJson4());
        int responseCode = c.getResponseCode();
        readAndLog(c, responseCode, log.toJson4());

        List<Integer> expectedStatuses = getExpectedStatuses();
        return expectedStatuses.contains(responseCode);
    }
}
