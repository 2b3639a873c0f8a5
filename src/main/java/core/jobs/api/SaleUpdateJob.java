/*
 * Sends changes for a sale that already exists on the remote API. run maps the local POS status id
 * to its web id and replaces any sale_id with the stored web sale id. It then PUTs to
 * sale-order/{web order id} or sale/{web sale id}, depending on deliveryEndAfter. Only a sale
 * order with a non-204 response and skipResult false goes on to read a sale id from the response,
 * store it and start an InvoiceThread.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.async.InvoiceThread;
import core.data.model.pos.PosStatus;
import core.invoice.model.Sale;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.SaleDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

public class SaleUpdateJob extends ApiJob implements BaseJob<SaleUpdateJob> {

    @SerializedName("uniqueId")
    private String uniqueId;
    @SerializedName("data")
    private String data;
    /**
     * When true, the response body is ignored once the status is accepted.
     */
    private boolean skipResult;

    public SaleUpdateJob() {
        super("sale", "PUT", 201, 204, 409);
    }

    public SaleUpdateJob(String uniqueId, String data, boolean skipResult) {
        super("sale", "PUT", 201, 204, 409);
        this.uniqueId = uniqueId;
        this.data = data;
        this.skipResult = skipResult;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SALE_UPDATE;
    }

    public String getData() {
        return data;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean isSkipResult() {
        return skipResult;
    }

    @Override
    public boolean run() throws Exception {
        SaleDao saleDao = new SaleDao();
        Sale sale = saleDao.findById(getUniqueId());
        // A missing local sale returns true without sending anything.
        if (sale == null) return true;


        JSONObject jsonData = new JSONObject(getData());

        if (jsonData.has("pos_status_id")) {
            PosStatus posStatus = new PointOfSaleRepository().findPosStatus(jsonData.get("pos_status_id").toString());
            if (posStatus == null) {
                return false;
            }
            jsonData.put("pos_status_id", posStatus.getIdWeb());
        }

        // Whatever sale_id the payload held is replaced by the stored web sale id; when the key is
        // absent, it stays absent.
        if (jsonData.has("sale_id")) {
            jsonData.put("sale_id", sale.getSaleIdWeb());
        }

        boolean isSaleOrder = sale.getDeliveryEndAfter() != null && sale.getDeliveryEndAfter();
        if (isSaleOrder) {
            // Replaces the base route entirely, e.g. sale-order/31, while plain sales get
            // sale/{web sale id}.
            setRoute("sale-order/"+sale.getSaleOrderIdWeb());
        } else {
            setRoute(getRoute() + "/"+sale.getSaleIdWeb());
        }

        HttpURLConnection c = openConnection(jsonData.toString());

        int responseCode = c.getResponseCode();
        String responseMessage = readAndLog(c, responseCode, jsonData.toString());

        List<Integer> expectedStatuses = getExpectedStatuses();
        if (!expectedStatuses.contains(responseCode))
            return false;

        // Returns early for a 204, which has no body to read, when skipResult is set, and for
        // plain sales.
        if (responseCode == 204 || isSkipResult() || !isSaleOrder) {
            return true;
        }

        JSONObject response = new JSONObject(responseMessage);
        JSONObject data = response.getJSONObject("data");

        String saleId;

        // On a 409 a null tracked id fails the job. Otherwise sale_id must be numeric: 57 becomes
        // "57", and getLong throws when the key is missing.
        if (responseCode == 409) {
            saleId = fetchTrackedId(data);
            if (saleId == null) return false;
        } else {
            saleId = String.valueOf(data.getLong("sale_id"));
        }

        saleDao.setSaleIdWeb(getUniqueId(), saleId);

        new InvoiceThread(getUniqueId()).start();
        return true;
    }


}
