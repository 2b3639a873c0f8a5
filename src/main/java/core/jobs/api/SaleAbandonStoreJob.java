/*
 * Posts a stored abandoned-sale payload after merging its product and combo arrays into one items
 * array. The payload string is kept as given and parsed again on every run, so a payload that is
 * not a JSON object makes run throw. Success needs both a status listed by getExpectedStatuses and
 * a data object in the response whose id is non-empty.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;

import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaleAbandonStoreJob extends ApiJob implements BaseJob<SaleAbandonStoreJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SALE_ABANDON_STORE;
    }

    @SerializedName("uniqueId")
    private String mUniqueId;

    @SerializedName("data")
    private String mPayload;

    public SaleAbandonStoreJob() {
        super("abandon-sales", "POST", 200, 201);
    }

    public SaleAbandonStoreJob(String uniqueId, String payload) {
        super("abandon-sales", "POST", 200, 201);
        this.mUniqueId = uniqueId;
        this.mPayload = payload;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject sale = new JSONObject(this.mPayload);
        JSONArray itens = new JSONArray();
        JSONArray products = sale.optJSONArray("products");

        if (!FormatUtils.isNull(products)) {
            // Products are added first, then combos: 2 products and 1 combo give an items array of
            // length 3 with the combo last. The original products and combos keys stay in the body
            // alongside items.
            products.forEach(itens::put);
        }

        JSONArray filds = sale.optJSONArray("combos");

        if (!FormatUtils.isNull(filds)) {
            filds.forEach(itens::put);
        }

        // put replaces any items key the payload already had.
        sale.put("items", itens);

        HttpURLConnection conn = openConnection(sale.toString());
        int statusCode = conn.getResponseCode();

        String response = readAndLog(conn, statusCode, sale.toString());

        if (!getExpectedStatuses().contains(statusCode)) {
            return false;
        }

        JSONObject jsonObject = new JSONObject(response);
        // getJSONObject throws when data is missing or not an object, so such a response ends run
        // with an exception instead of false.
        JSONObject info = jsonObject.getJSONObject("data");
        return !FormatUtils.isNull(info) && !FormatUtils.isEmptyText(info.optString("id"));
    }
}
