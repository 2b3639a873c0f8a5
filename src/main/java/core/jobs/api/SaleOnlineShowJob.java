/*
 * Fetches one sale from the API by its web id and parses the response's data object into a Sale. A
 * status outside getExpectedStatuses raises an ApiException with the status and body. On success
 * run returns true and the sale is available through getSale, which is null before that.
 */
package core.jobs.api;

import core.invoice.model.Sale;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import exceptions.ApiException;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SaleOnlineShowJob extends ApiJob implements BaseJob<SaleOnlineShowJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SALE_ONLINE_SHOW;
    }

    private final String saleId;
    private Sale sale;

    public SaleOnlineShowJob(String saleId) {
        super("sale", "GET", 200);
        this.saleId = saleId;
    }

    public Sale getSale() {
        return sale;
    }

    @Override
    public boolean run() throws Exception {
        // A web id of 88 gives the route sale/88, with no request body.
        setRoute("sale/" + this.saleId);
        final HttpURLConnection conn = openConnection(null);
        final int statusCode = conn.getResponseCode();

        final String body = readAndLog(conn, statusCode, null);

        if (!getExpectedStatuses().contains(statusCode)) {
            throw new ApiException(statusCode, body);
        }

        final JSONObject json = new JSONObject(body);
        this.sale = new Sale().parseJson(json.optJSONObject("data").toString());
        return true;
    }
}
