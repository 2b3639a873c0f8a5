/*
 * Pulls one product's stock balance from the remote API and saves it locally. run GETs
 * product-stock-balance/{uniqueId} and takes the data field as a string. It parses that into a
 * ProductStock and passes it to ProductService.saveItem.
 */
package core.jobs.api;

import com.google.gson.annotations.SerializedName;

import core.model.stock.ProductStock;
import core.service.ProductService;
import core.enums.BackgroundJob;
import core.jobs.BaseJob;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

import static app.system.FormatUtils.isEmptyText;

public class StockBalanceUpdateJob extends ApiJob implements BaseJob<StockBalanceUpdateJob> {

    @SerializedName("unique_id")
    private String uniqueId;

    public StockBalanceUpdateJob() {
        super("product-stock-balance", "GET", 200);
    }

    public StockBalanceUpdateJob(String uniqueId) {
        super("product-stock-balance", "GET", 200);
        this.uniqueId = uniqueId;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.STORE_BALANCE_UPDATE;
    }

    @Override
    public boolean run() throws Exception {
        // The id is appended to the path; the GET sends no body.
        setRoute(getRoute() + "/" + uniqueId);

        HttpURLConnection connection = openConnection(null);

        int responseCode = connection.getResponseCode();

        String message = readAndLog(connection, responseCode, null);

        List<Integer> expectedStatuses = getExpectedStatuses();
        if (!expectedStatuses.contains(responseCode)) return false;

        // optString returns the data value as text, so a JSON object becomes its JSON string.
        // Missing or empty data fails the job before parsing.
        String data = new JSONObject(message).optString("data");
        if (isEmptyText(data)) return false;

        ProductStock productStock = new ProductStock().parseJson(data);

        ProductService productService = new ProductService();
        productService.saveItem(productStock);

        return true;
    }
}
