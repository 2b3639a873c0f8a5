/*
 * Background job that updates a point of sale remotely with PUT pos/{pointOfSaleId}, rebuilding
 * the body from the stored JSON. It resolves the print point ids in data to local PrintPoint
 * records and sends their getId values. A referenced print point that cannot be found stops the
 * job before the request. Only status 200 counts as success.
 */
package core.jobs.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import core.data.mongo.PrintPointDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import app.system.JsonUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class PointOfSalesUpdateJob extends ApiJob implements BaseJob<PointOfSalesUpdateJob> {
    @SerializedName("pointOfSaleId")
    private String pointOfSaleId;
    @SerializedName("data")
    private String data;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.POINT_OF_SALES_UPDATE;
    }

    public PointOfSalesUpdateJob() {
        super("pos", "PUT", HttpURLConnection.HTTP_OK);
    }

    public PointOfSalesUpdateJob(String pointOfSaleId, String data) {
        super("pos", "PUT", HttpURLConnection.HTTP_OK);
        this.pointOfSaleId = pointOfSaleId;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public String getPointOfSaleId() {
        return pointOfSaleId;
    }

    @Override
    public boolean run() throws Exception {
        var printPointRepo = new PrintPointDao();
        this.setRoute(this.getRoute() + "/" + this.getPointOfSaleId());

        var json = new JSONObject(this.getData());

        // Valida os pontos de impressão informados
        var printPointId = json.optString("printPointId");
        var printPoint = printPointRepo.findByIdOrUniqueId(printPointId);
        // optString returns an empty string for a missing key, so an absent printPointId passes
        // this check and id_print_point is sent as null. Only a non-empty id that matches no
        // record fails the job.
        if (printPointId != null && !printPointId.isEmpty() && printPoint == null) return false;

        var printPointBalanceId = json.optString("printPointBalanceId");
        var printPointBalance = printPointRepo.findByIdOrUniqueId(printPointBalanceId);
        if (printPointBalanceId != null && !printPointBalanceId.isEmpty() && printPointBalance == null) return false;

        // The body carries only four fields: name, number and the two resolved print point ids.
        // Other keys in data are not forwarded.
        JsonObject data = new com.google.gson.JsonObject();
        data.addProperty("name", JsonUtils.getJSONString(json, "name"));
        data.addProperty("number", JsonUtils.getJSONString(json, "number"));
        data.addProperty("id_print_point", printPoint == null ? null : printPoint.getId());
        data.addProperty("id_print_point_balance", printPointBalance == null ? null : printPointBalance.getId());

        HttpURLConnection http = openConnection(data.toString());
        int statusCode = http.getResponseCode();

        readAndLog(http, statusCode, data.toString());

        return getExpectedStatuses().contains(statusCode);
    }
}
