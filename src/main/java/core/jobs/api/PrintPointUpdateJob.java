/*
 * Background job that sends the stored data with PUT to print-point/{id}, where the id is the
 * getId of the local print point found by id or uniqueId. A missing local record fails the job
 * without a request, and only status 200 counts as success.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.printer.model.PrintPoint;
import core.data.mongo.PrintPointDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

public class PrintPointUpdateJob extends ApiJob implements BaseJob<PrintPointUpdateJob> {
    @SerializedName("uniqueId")
    private final String uniqueId;
    @SerializedName("data")
    private final String data;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.PRINT_POINT_UPDATE;
    }

    public PrintPointUpdateJob(String uniqueId, String data) {
        super("print-point", "PUT", HttpURLConnection.HTTP_OK);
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
        PrintPoint printPoint = printPointRepo.findByIdOrUniqueId(this.getUniqueId());

        if (printPoint == null) return false;

        // The route uses getId rather than an idWeb; for example, a print point with id 9 is sent
        // to print-point/9.
        this.setRoute(this.getRoute() + "/" + printPoint.getId());

        HttpURLConnection http = openConnection(this.getData());
        int statusCode = http.getResponseCode();

        readAndLog(http, statusCode, this.getData());

        return getExpectedStatuses().contains(statusCode);
    }
}
