/*
 * Deletes a sale on the API by its web id after loading the local sale by its unique id. A missing
 * local sale returns true. A sale with no web id sends nothing and returns true only when isSale
 * is false. The route starts as "sale", becomes "consigned-orders" for consigned sales, and then
 * gets "/" plus the web id appended. A status outside getExpectedStatuses returns false, unless
 * the body's data.error is non-empty, in which case that text is thrown as a ValidationException.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;

import core.invoice.model.Sale;
import core.data.mongo.SaleDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import exceptions.ValidationException;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SaleDestroyJob extends ApiJob implements BaseJob<SaleDestroyJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SALE_DESTROY;
    }

    @SerializedName("uniqueId")
    private String mUniqueId;

    @SerializedName("data")
    private String mPayload;

    public SaleDestroyJob() {
        super("sale", "DELETE", 200, 204);
    }

    public SaleDestroyJob(String uniqueId, String payload) {
        super("sale", "DELETE", 200, 204);
        this.mUniqueId = uniqueId;
        this.mPayload = payload;
    }

    public String getPayload() {
        return mPayload;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    @Override
    public boolean run() throws Exception {

        Sale sale = new SaleDao().findById(getUniqueId());
        if (sale == null) {
            return true;
        }

        if (sale.hasConsignedOrder()) {
            // The route is switched before the web id check and extended after it: a consigned
            // sale with web id 77 is deleted at consigned-orders/77.
            setRoute("consigned-orders");
        }

        if (FormatUtils.isEmptyText(sale.getSaleIdWeb())) {
            return !sale.isSale();
        }

        // getRoute is read back here, so the consigned-orders switch above must already be in
        // place.
        setRoute(getRoute() + "/" + sale.getSaleIdWeb());

        final HttpURLConnection conn = openConnection(getPayload());
        final int statusCode = conn.getResponseCode();

        final String response = readAndLog(conn, statusCode, getPayload());

        // Parsed before the status check, although only the failure path below reads it.
        final JSONObject obj = FormatUtils.parseOrgJsonObject(response);

        if (getExpectedStatuses().contains(statusCode)) {
            return true;
        }

        if (FormatUtils.isNull(obj)) return false;

        final JSONObject data = obj.optJSONObject("data");
        if (FormatUtils.isNull(data)) return false;

        final String errorMessage = data.optString("error");
        if (FormatUtils.isEmptyText(errorMessage)) return false;

        throw new ValidationException(errorMessage);
    }
}
