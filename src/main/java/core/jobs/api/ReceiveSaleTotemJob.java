/*
 * Sends a locally stored sale to the totem endpoint with a PUT, first loading the sale by its
 * unique id and then its point-of-sale status. mUniqueId carries a Gson name, so a job built with
 * the no-argument constructor can get its id through deserialization. Either lookup coming back
 * null returns false without a request. Otherwise the result is whether the status appears in
 * getExpectedStatuses, and the response body is not inspected.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.invoice.model.Sale;
import core.data.model.pos.PosStatus;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.SaleDao;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;
import java.util.Collections;

import org.json.JSONObject;

public class ReceiveSaleTotemJob extends ApiJob implements BaseJob<ReceiveSaleTotemJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.RECEIVE_SALE_TOTEM;
    }

    @SerializedName("uniqueId")
    private String mUniqueId;

    public ReceiveSaleTotemJob() {
        super("totem", "PUT", 202);
    }

    public ReceiveSaleTotemJob(String uniqueId) {
        super("totem", "PUT", 202);
        this.mUniqueId = uniqueId;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    @Override
    public boolean run() throws Exception {
        final Sale sale = new SaleDao().findById(mUniqueId);
        if (sale == null) {
            return false;
        }

        PosStatus posStatus = new PointOfSaleRepository().findPosStatus(sale.getPosStatusId());
        if (posStatus == null) {
            return false;
        }

        final JSONObject json = new JSONObject();
        // sales_id is sent as a one-element list holding the sale's web id, not the local unique
        // id.
        json.put("sales_id", Collections.singletonList(sale.getSaleIdWeb()));
        json.put("pos_status_id", posStatus.getId());

        final HttpURLConnection conn = openConnection(json.toString());
        final int statusCode = conn.getResponseCode();
        // The unique id, not the JSON body, is the third argument handed to readAndLog here.
        readAndLog(conn, statusCode, getUniqueId());

        return getExpectedStatuses().contains(statusCode);
    }
}
