/*
 * Turns a locally stored sale order into a sale on the remote API and stores the sale id that
 * comes back. run loads the sale by its local id. It stops when the sale is missing or already has
 * a web sale id. Otherwise it PUTs to the import route followed by the sale's web order id. The
 * data.sale_id from a 201 response is saved through SaleDao and also kept in saleId, which
 * getSaleId returns.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.invoice.model.Sale;
import core.data.mongo.SaleDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

public class SaleOrderImportJob extends ApiJob implements BaseJob<SaleOrderImportJob> {

    @SerializedName("uniqueId")
    private String uniqueId;
    private String saleId;

    public String getSaleId() {
        return saleId;
    }

    public SaleOrderImportJob() {
        super("sale-order/import", "PUT", 201);
    }

    public SaleOrderImportJob(String uniqueId) {
        super("sale-order/import", "PUT", 201);
        this.uniqueId = uniqueId;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SALE_ORDER_IMPORT;
    }

    @Override
    public boolean run() throws Exception {

        SaleDao saleDao = new SaleDao();
        Sale sale = saleDao.findById(uniqueId);
        // A missing local sale returns true, so the job counts as done rather than failed.
        if (sale == null) return true;

        // A non-empty web sale id means the sale was already imported, so no request is sent.
        if (!FormatUtils.isEmptyText(sale.getSaleIdWeb())) {
            return true;
        }

        // For a web order id of 15 the route becomes sale-order/import/15.
        setRoute(getRoute() + "/" + sale.getSaleOrderIdWeb());

        HttpURLConnection c = openConnection(null);

        int responseCode = c.getResponseCode();
        String log = readAndLog(c, responseCode, null);

        List<Integer> expectedStatuses = getExpectedStatuses();
        // Only 201 is accepted; any other status returns false before the body is parsed.
        if (!expectedStatuses.contains(responseCode))
            return false;

        JSONObject jsonObject = new JSONObject(log);
        JSONObject data = jsonObject.getJSONObject("data");
        saleId = data.optString("sale_id");

        // A missing or empty sale_id in the response counts as failure, and nothing is stored.
        if (FormatUtils.isEmptyText(saleId)) {
            return false;
        }

        saleDao.setSaleIdWeb(uniqueId, saleId);

        return true;
    }
}
