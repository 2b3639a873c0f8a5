/*
 * Posts a consumption payload to the API under the job's identifier.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

public class ConsumptionStoreJob extends ApiJob implements BaseJob<ConsumptionStoreJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.CONSUMPTION_STORE;
    }

    @SerializedName("identifier")
    private String identifier;

    @SerializedName("data")
    private String payload;

    public ConsumptionStoreJob() {
        // 409 is listed as expected alongside 200, so run reports success for it too.
        super("consumption", "POST", 200, 409);
    }

    public ConsumptionStoreJob(String identifier, String payload) {
        super("consumption", "POST", 200, 409);
        this.identifier = identifier;
        this.payload = payload;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getPayload() {
        return this.payload;
    }

    @Override
    public boolean run() throws Exception {
        // Example: identifier "abc" gives route "consumption/abc"; the payload goes as the POST
        // body and is logged with the response.
        setRoute(getRoute() + "/" + getIdentifier());

        HttpURLConnection urlConnection = this.openConnection(this.getPayload());
        int status = urlConnection.getResponseCode();

        this.readAndLog(urlConnection, status, this.getPayload());

        return getExpectedStatuses().contains(status);
    }
}
