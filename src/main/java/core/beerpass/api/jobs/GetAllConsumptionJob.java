/*
 * Fetches one page of consumption from getAllConsumption and stores each entry under data in a map
 * of Sale objects. The map key is the entry's JSON key, which is also set as the sale's document.
 * The caller can set page and perPage before run and read isHasMore afterwards to decide whether
 * another page exists.
 */
package core.beerpass.api.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.beerpass.model.Sale;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetAllConsumptionJob extends AuthenticatedApiJob<GetAllConsumptionJob> {

    @SerializedName("sales")
    private Map<String, Sale> sales;

    @SerializedName("page")
    private Integer page;

    @SerializedName("perPage")
    private Integer perPage;

    /**
     * Copied from the response's existsMore flag. It is volatile, so a thread reading isHasMore
     * after run sees the written value.
     */
    private volatile boolean hasMore;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.BEERPASS_CONSUMPTION_NO_SYNC_INDEX;
    }

    public GetAllConsumptionJob(PosIntegration pos) {
        super(pos, "getAllConsumption", "GET");
    }

    public Integer getPerPage() {
        // Defaults to 500 when unset, so perPage is always present in the query.
        return perPage == null ? 500 : perPage;
    }

    public void setPerPage(Integer perPage) {
        this.perPage = perPage;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public Map<String, Sale> getSales() {
        if (sales == null) {
            sales = new HashMap<>();
        }

        return sales;
    }

    @Override
    public boolean run() throws Exception {
        // The query string is added only when a bar id is configured. Page is included only when
        // set and perPage always, e.g. bar 7 and page 2 give ?bar_id=7&page=2&perPage=500.
        if (!FormatUtils.isEmptyText(config.getBarId())) {
            setRoute(getRoute() + "?bar_id=" + config.getBarId() + (FormatUtils.isNull((Object) getPage()) ? "" : "&page=" + getPage()) + "&perPage=" + getPerPage());
        }

        JSONObject json = fetchJson();

        JSONObject data = json.optJSONObject("data");
        // A missing data object means there is nothing to collect; hasMore is left unchanged in
        // that case.
        if (data == null) {
            //Nenhum registro de venda não sincronizado
            return true;
        }

        hasMore = json.optBoolean("existsMore");

        for (String key : data.keySet()) {
            // The sync_users_pending key is never parsed as a sale; every other key is.
            if (key != null && !key.equals("sync_users_pending")) {//TODO: Avaliar relevância dos usuários não sincronizados no bar
                Sale sale = new Sale().fromJson2(data.get(key).toString());
                sale.setDocument(key);

                // A key already in the map has its earlier sale replaced.
                getSales().put(key, sale);
            }
        }

        return true;
    }
}
