/*
 * Background job that sends an edited KDS order with PUT to kds/store-production/{idWeb} after the
 * order has been created remotely. It reads idWeb from the stored order and applies the same
 * KDS-product filter as the store job. After a 200 or 409 response it calls markSentToWeb again
 * with the unchanged idWeb.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.order2.Order;
import core.data.mongo.KdsRepository;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import app.system.FormatUtils;

import java.net.HttpURLConnection;
import java.util.stream.Collectors;

public class KdsUpdateJob extends ApiJob implements BaseJob<KdsStoreJob> {
    @SerializedName("uniqueId")
    private String uniqueId;
    @SerializedName("data")
    private String data;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.KDS_UPDATE;
    }

    public KdsUpdateJob() {
        super("kds/store-production", "PUT", HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CONFLICT);
    }

    public KdsUpdateJob(String uniqueId, String data) {
        super("kds/store-production", "PUT", HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CONFLICT);
        this.uniqueId = uniqueId;
        this.data = data;
    }

    @Override
    public boolean run() throws Exception {
        KdsRepository repo = new KdsRepository();
        Order order = repo.findByIdOrNull(this.uniqueId);

        if (FormatUtils.isNull(order)) return true;

        Integer idWeb = order.getIdWeb();

        // An idWeb of 0 is the marker written when KDS reporting was off, so there is no remote
        // record to update and the job succeeds.
        if (!FormatUtils.isNull(idWeb) && idWeb == 0) return true;

        Order fromJson = (Order) order.fromJson2(this.data);
        fromJson.setProducts(fromJson.getProducts().stream().filter(item -> !FormatUtils.isEmptyText(item.getKdsId())).collect(Collectors.toList()));

        if (fromJson.getProducts().isEmpty() && fromJson.getCombos().isEmpty()) return true;

        // A null idWeb means the remote record has not been created yet. This check comes after
        // the empty-content check, so an order with nothing to send succeeds even before it is
        // stored remotely.
        if (FormatUtils.isNull(idWeb)) return false;

        String json = fromJson.serializeClearingPending();

        // For example, idWeb 57 gives the route kds/store-production/57.
        this.setRoute(this.getRoute() + "/" + idWeb);

        HttpURLConnection http = openConnection(json);
        int statusCode = http.getResponseCode();

        readAndLog(http, statusCode, json);

        if (!getExpectedStatuses().contains(statusCode)) return false;

        repo.markSentToWeb(this.uniqueId, idWeb);

        return true;
    }
}
