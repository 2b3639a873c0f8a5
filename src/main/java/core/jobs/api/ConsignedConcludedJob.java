/*
 * Closes a consigned order on the API by POSTing the job's data to the close route of its unique
 * id.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

public class ConsignedConcludedJob extends ApiJob implements BaseJob<ConsignedConcludedJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.CONSIGNED_CONCLUDED;
    }

    @SerializedName("unique_id")
    private String uniqueId;

    @SerializedName("data")
    private String data;

    public ConsignedConcludedJob() {
        super("consigned-orders/%s/close", "POST", 200);
    }

    public ConsignedConcludedJob(String uniqueId, String data) {
        super("consigned-orders/%s/close", "POST", 200);
        this.uniqueId = uniqueId;
        this.data = data;
    }

    @Override
    public boolean run() throws Exception {
        // Example: unique id "7" turns "consigned-orders/%s/close" into
        // "consigned-orders/7/close". Only 200 counts as success, and the exchange is logged
        // either way.
        setRoute(String.format(getRoute(), this.uniqueId));

        HttpURLConnection urlConnection = this.openConnection(this.data);
        int status = urlConnection.getResponseCode();
        this.readAndLog(urlConnection, status, this.data);

        return getExpectedStatuses().contains(status);
    }

}
