/*
 * Posts the cancellation XML of a sale's offline SAT invoice to the SAT endpoint keyed by the
 * invoice's nfe id. A missing local sale returns true, but a sale without an invoice or
 * cancellation XML returns false. The result is whether the status appears in getExpectedStatuses;
 * the response body is not inspected.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.invoice.model.Sale;
import core.data.mongo.SaleDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SaleInvoiceSatOfflineDestroyJob extends ApiJob implements BaseJob<SaleInvoiceSatOfflineDestroyJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SALE_INVOICE_SAT_OFFLINE_DESTROY;
    }

    @SerializedName("uniqueId")
    private String mUniqueId;

    public SaleInvoiceSatOfflineDestroyJob() {
        super("sat/%s/sat-offline-canceled", "POST", 200);
    }

    public SaleInvoiceSatOfflineDestroyJob(String uniqueId) {
        super("sat/%s/sat-offline-canceled", "POST", 200);
        this.mUniqueId = uniqueId;
    }

    @Override
    public boolean run() throws Exception {
        final Sale saleGet = new SaleDao().findById(mUniqueId);

        if (saleGet == null) {
            return true;
        }

        if (saleGet.getInvoice() != null && saleGet.getInvoice().getXmlCancel() != null) {

            final String xmlCancelamento = saleGet.getInvoice().getXmlCancel();
            final String nfeId = saleGet.getInvoice().getNfeId();
            // The route uses the invoice's nfe id, not the sale's web id: nfe id 900 gives
            // sat/900/sat-offline-canceled.
            setRoute(String.format(getRoute(), nfeId));
            final JSONObject json = new JSONObject().put("xml", xmlCancelamento);

            final HttpURLConnection conn = openConnection(json.toString());
            final int statusCode = conn.getResponseCode();

            readAndLog(conn, statusCode, json.toString());
            return getExpectedStatuses().contains(statusCode);

        } else {
            // Unlike the missing-sale case above, a sale with no cancellation XML is reported as a
            // failure.
            return false;
        }
    }
}
