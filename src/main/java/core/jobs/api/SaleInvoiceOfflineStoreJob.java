/*
 * Uploads the XML of a sale's stored invoice to the sale's nfce-contingency-offline endpoint and
 * saves the returned id as the invoice's nfe id. A missing sale, or one without an invoice or XML,
 * returns true with no request. After an accepted status, run returns true only when data holds a
 * non-null id, and false otherwise.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.invoice.model.Sale;
import core.data.mongo.SaleDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SaleInvoiceOfflineStoreJob extends ApiJob implements BaseJob<SaleInvoiceOfflineStoreJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SALE_INVOICE_OFFLINE_STORE;
    }

    @SerializedName("uniqueId")
    private String mUniqueId;

    public SaleInvoiceOfflineStoreJob() {
        super("sale/%s/nfce-contingency-offline", "POST", 200, 201);
    }

    public SaleInvoiceOfflineStoreJob(String uniqueId) {
        super("sale/%s/nfce-contingency-offline", "POST", 200, 201);
        this.mUniqueId = uniqueId;
    }

    @Override
    public boolean run() throws Exception {
        final SaleDao saleDao = new SaleDao();

        final Sale sale = saleDao.findById(mUniqueId);

        if (sale == null) {
            return true;
        }

        if (sale.getInvoice() != null && sale.getInvoice().getXml() != null) {

            final String xml = sale.getInvoice().getXml();
            // The %s takes the sale's web id: web id 55 gives sale/55/nfce-contingency-offline.
            setRoute(String.format(getRoute(), sale.getSaleIdWeb()));
            final JSONObject json = new JSONObject().put("xml", xml);

            final HttpURLConnection conn = openConnection(json.toString());
            final int statusCode = conn.getResponseCode();

            final String response = readAndLog(conn, statusCode, json.toString());

            if (!getExpectedStatuses().contains(statusCode)) {
                return false;
            }

            // getJSONObject throws when data is missing, so such a response ends run with an
            // exception rather than false.
            JSONObject jsonObject = new JSONObject(response);
            JSONObject data = jsonObject.getJSONObject("data");
            if (data.has("id") && !data.isNull("id")) {
                // toString stores numeric and string ids alike as text.
                saleDao.setInvoiceNfeId(mUniqueId, data.get("id").toString());
                return true;
            }

            return false;

        } else {
            return true;
        }
    }
}
