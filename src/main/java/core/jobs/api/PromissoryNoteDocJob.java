/*
 * Background job that fetches a promissory note document for a synced sale with GET
 * docs/generate_promissory_note/{saleIdWeb}. On 200 the encoded response is wrapped as {pdf: ...}
 * in data, readable through getData. Any other status reads the error text from the body's
 * data.error into message. message also holds the reason when the sale is missing or has no
 * saleIdWeb.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.data.mongo.SaleDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import app.system.FormatUtils;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class PromissoryNoteDocJob extends ApiJob implements BaseJob<PromissoryNoteDocJob> {
    @SerializedName("uniqueId")
    private String uniqueId;
    @SerializedName("data")
    private JSONObject data;
    @SerializedName("message")
    private String message;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.PROMISSORY_NOTE_DOC;
    }

    public PromissoryNoteDocJob() {
        super("docs/generate_promissory_note", "GET", HttpURLConnection.HTTP_OK);
    }

    public PromissoryNoteDocJob(String uniqueId) {
        super("docs/generate_promissory_note", "GET", HttpURLConnection.HTTP_OK);
        this.uniqueId = uniqueId;
    }

    public JSONObject getData() { return data; }

    public String getMessage() { return message; }

    @Override
    public boolean run() throws Exception {
        var dao = new SaleDao();
        var sale = dao.findById(this.uniqueId);

        if (FormatUtils.isNull(sale) || FormatUtils.isEmptyText(sale.getSaleIdWeb())) {
            this.message = "Venda não sincronizada";
            // No request is made; message carries the reason and data stays null.
            return false;
        }

        this.setRoute(this.getRoute() + "/" + sale.getSaleIdWeb());
        HttpURLConnection http = openConnection(null);
        int statusCode = http.getResponseCode();

        if(statusCode == HttpURLConnection.HTTP_OK) {
            String encodedData = readEncodedAndLog(http, statusCode, null);
            this.data = new JSONObject().put("pdf", encodedData);

            return true;
        }

        var body = readAndLog(http, statusCode, null);
        this.message = new JSONObject(body).getJSONObject("data").optString("error");
        // 200 is the only expected status and was handled above, so a response that reaches here
        // returns false with message set from the body.
        return getExpectedStatuses().contains(statusCode);
    }
}
