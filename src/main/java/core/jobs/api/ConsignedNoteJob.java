/*
 * Downloads the consigned note of a synced sale as a PDF. run finds the sale and appends its web
 * id to the route. On 200 it stores the Base64 body under "pdf" in document; any other status
 * leaves the server's error text in message.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.data.mongo.SaleDao;
import core.invoice.model.Sale;
import core.jobs.BaseJob;

import app.system.FormatUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ConsignedNoteJob extends ApiJob implements BaseJob<ConsignedNoteJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.CONSIGNED_NOTE;
    }

    @SerializedName("uniqueId")
    private String uniqueId;

    @SerializedName("data")
    private JSONObject document;

    @SerializedName("message")
    private String message;

    public ConsignedNoteJob() {
        super("docs/generate_consigned_note", "GET", 200);
    }

    public ConsignedNoteJob(String uniqueId) {
        super("docs/generate_consigned_note", "GET", 200);
        this.uniqueId = uniqueId;
    }

    public JSONObject getDocument() {
        return document;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean run() throws Exception {
        Sale sale = new SaleDao().findById(uniqueId);
        // No request is made for a missing sale or one without a web id, and run returns false.
        if (FormatUtils.isNull(sale) || FormatUtils.isEmptyText(sale.getSaleIdWeb())) {
            message = "Venda não sincronizada";
            return false;
        }

        setRoute(getRoute() + "/" + sale.getSaleIdWeb());
        HttpURLConnection urlConnection = this.openConnection(null);
        int statusCode = urlConnection.getResponseCode();

        // Only a 200 body is read as binary. The expected list holds only 200, so the path below
        // always returns false after reading data.error from the JSON body.
        if (statusCode == 200) {
            String shared = this.readEncodedAndLog(urlConnection, statusCode, null);
            document = new JSONObject().put("pdf", shared);
            return true;
        }

        String shared = this.readAndLog(urlConnection, statusCode, null);
        JSONObject data = new JSONObject(shared).getJSONObject("data");
        message = data.optString("error");

        return getExpectedStatuses().contains(statusCode);
    }


}
