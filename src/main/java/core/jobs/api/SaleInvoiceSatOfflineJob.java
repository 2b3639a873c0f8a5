/*
 * Uploads the XML of a sale's offline SAT invoice to the sale's sat-offline endpoint and stores
 * the returned id as the invoice's nfe id. A missing sale, or one without an invoice or XML,
 * returns true with no request. After an accepted status, run succeeds only when the data object
 * holds a non-null id.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.invoice.model.Sale;
import core.data.mongo.SaleDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SaleInvoiceSatOfflineJob extends ApiJob implements BaseJob<SaleInvoiceSatOfflineJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SALE_INVOICE_SAT_OFFLINE;
    }

    @SerializedName("uniqueId")
    private String mUniqueId;

    public SaleInvoiceSatOfflineJob() {
        super("sale/%s/sat-offline", "POST", 200, 201);
    }

    public SaleInvoiceSatOfflineJob(String uniqueId) {
        super("sale/%s/sat-offline", "POST", 200, 201);
        this.mUniqueId = uniqueId;
    }

    @Override
    public boolean run() throws Exception {
        final SaleDao saleDao = new SaleDao();
        final Sale saleGet = saleDao.findById(mUniqueId);

        if (saleGet == null) {
            return true;
        }

        if (saleGet.getInvoice() != null && saleGet.getInvoice().getXml() != null) {

            final String xml = saleGet.getInvoice().getXml();
            // The %s takes the sale's web id: web id 55 gives sale/55/sat-offline.
            setRoute(String.format(getRoute(), saleGet.getSaleIdWeb()));

            final JSONObject json = new JSONObject().put("xml", xml);
            final HttpURLConnection conn = openConnection(json.toString());
            final int statusCode = conn.getResponseCode();

            final String response = readAndLog(conn, statusCode, json.toString());

            if (!getExpectedStatuses().contains(statusCode)) {
                return false;
            }

            final JSONObject jsonObject = new JSONObject(response);
            // getJSONObject throws when data is missing, so such a response raises an exception
            // instead of returning false.
            final JSONObject body = jsonObject.getJSONObject("data");
            if (body.has("id") && !body.isNull("id")) {
                // Saved under the local unique id; toString keeps numeric and string ids alike.
                saleDao.setInvoiceNfeId(mUniqueId, body.get("id").toString());
                return true;
            }

            return false;

        } else {
            return true;
        }

    }
}
