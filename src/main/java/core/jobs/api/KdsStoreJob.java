/*
 * Background job that sends a locally stored KDS order to kds/store-production once and records
 * the remote id it gets back. Orders that are missing locally or already hold an idWeb end the job
 * as done. When the reportKds setting is off, the order is marked as sent with id 0 and no API
 * call is made. Otherwise only products with a KDS id are kept, the order is posted, and the id is
 * stored from data.id of a 201 body or, on 409, from fetchTrackedId on the body.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.order2.Order;
import core.data.mongo.AppSessionDao;
import core.data.mongo.KdsRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import app.system.FormatUtils;

import java.net.HttpURLConnection;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class KdsStoreJob extends ApiJob implements BaseJob<KdsStoreJob> {
    @SerializedName("uniqueId")
    private String uniqueId;
    @SerializedName("data")
    private String data;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.KDS_STORE;
    }

    public KdsStoreJob() {
        // 409 is accepted alongside 201; it is handled by reading the tracked id from the response
        // instead of data.id.
        super("kds/store-production", "POST", HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_CONFLICT);
    }

    public KdsStoreJob(String uniqueId, String data) {
        super("kds/store-production", "POST", HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_CONFLICT);
        this.uniqueId = uniqueId;
        this.data = data;
    }

    @Override
    public boolean run() throws Exception {
        KdsRepository repo = new KdsRepository();
        Order order = repo.findByIdOrNull(this.uniqueId);

        if (FormatUtils.isNull(order) || !FormatUtils.isNull(order.getIdWeb())) return true;

        AppSessionDao dao = new AppSessionDao();

        var session = dao.getSettingsFlags();

        if (!session.isReportKds()) {
            // Id 0 marks the order as handled without a remote copy; KdsUpdateJob treats idWeb 0
            // as nothing to update.
            repo.markSentToWeb(this.uniqueId, 0);
            return true;
        }

        Order fromJson = (Order) order.fromJson2(this.data);
        fromJson.setProducts(fromJson.getProducts().stream().filter(item -> !FormatUtils.isEmptyText(item.getKdsId())).collect(Collectors.toList()));

        // If no product survives the KDS filter and there are no combos, nothing is sent and the
        // job ends successfully without setting idWeb.
        if (fromJson.getProducts().isEmpty() && fromJson.getCombos().isEmpty()) return true;

        String json = fromJson.serializeClearingPending();

        HttpURLConnection http = openConnection(json);
        int statusCode = http.getResponseCode();

        String body = readAndLog(http, statusCode, json);

        if (!getExpectedStatuses().contains(statusCode)) return false;

        String id;

        if (statusCode == HttpURLConnection.HTTP_CONFLICT) {
            id = fetchTrackedId(new JSONObject(body));
        } else {
            JSONObject jsonObject = new JSONObject(body).getJSONObject("data");
            id = jsonObject.optString("id");
        }

        // A missing or non-numeric id fails the job and leaves the order without idWeb. For
        // example, optString returns an empty string when data has no id.
        Integer idWeb = FormatUtils.parseIntegerOrNull(id);
        if (FormatUtils.isNull(idWeb)) return false;

        repo.markSentToWeb(this.uniqueId, idWeb);

        return true;
    }
}
