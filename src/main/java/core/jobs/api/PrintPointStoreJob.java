/*
 * Background job that creates a print point remotely and stores the remote identifier on the local
 * record. Only an active print point found by uniqueId is posted. After a 201 the identifier is
 * data.id, and after a 409 it is data.tracking. Either one is saved as a string through
 * updatePrintPointId.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.data.mongo.PrintPointDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class PrintPointStoreJob extends ApiJob implements BaseJob<PrintPointStoreJob> {
    @SerializedName("uniqueId")
    private final String uniqueId;
    @SerializedName("data")
    private final String data;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.PRINT_POINT_STORE;
    }

    public PrintPointStoreJob(String uniqueId, String data) {
        super("print-point", "POST", HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_CONFLICT);
        this.uniqueId = uniqueId;
        this.data = data;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getData() {
        return data;
    }

    @Override
    public boolean run() throws Exception {
        PrintPointDao printPointRepo = new PrintPointDao();
        var printPoint = printPointRepo.findActive(this.getUniqueId());

        if (printPoint == null) return false;

        HttpURLConnection http = openConnection(this.getData());
        int statusCode = http.getResponseCode();

        String body = readAndLog(http, statusCode, this.getData());

        if (!getExpectedStatuses().contains(statusCode)) return false;

        // Puxa do 'data'
        JSONObject jsonResponseData = new JSONObject(body).getJSONObject("data");

        // Here a conflict is resolved by reading tracking directly from data, not by calling
        // fetchTrackedId.
        Object dataForPage = statusCode == HttpURLConnection.HTTP_CONFLICT
                ? jsonResponseData.get("tracking")
                : jsonResponseData.get("id");

        // The value is turned into a string whatever its JSON type, so a numeric id 5 becomes "5".
        String newRemoteId = (dataForPage == null) ? null : dataForPage.toString();

        if (newRemoteId == null) return false;

        printPointRepo.updatePrintPointId(this.getUniqueId(), newRemoteId);

        return true;
    }
}
