/*
 * Registers a sale by posting it to buyProducts, then writes the server's reply back into the same
 * Sale. Each returned sale product is appended to the sale's product list, and the credit, when
 * present, is set on the sale.
 */
package core.itap.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.itap.sale.Sale;
import core.integration3.itap.sale.item.QuantitySaleItem;

import org.json.JSONArray;
import org.json.JSONObject;

import app.system.FormatUtils;

public class StoreSaleJob extends ItapJob<StoreSaleJob> {

    @SerializedName("sale")
    private final Sale sale;

    public StoreSaleJob(PosIntegration tapSettings, Sale sale) {
        super(tapSettings, "buyProducts", "POST");

        this.sale = sale;
    }

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.ITAP_STORE_SALE;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject jsonToSend = new JSONObject(sale.toJson4());

        // products is sent as the text of its array rather than as a nested array. Sale JSON
        // without products throws here.
        jsonToSend.put("products", jsonToSend.getJSONArray("products").toString());

        if (!FormatUtils.isEmptyText(tapSettings.getBarId())) {
            jsonToSend.put("bar_id", tapSettings.getBarId());
        }

        JSONObject jsonReturn = executeRequest(jsonToSend.toString());

        // jsonReturn is never null here, because executeRequest either returns an object or
        // throws.
        JSONArray productsArray = jsonReturn.optJSONArray("saleProducts");

        // Without saleProducts, run returns false and the credit is not read.
        if (productsArray == null) {
            return false;
        }

        for (Object object : productsArray) {
            sale.getSaleProducts().add(new QuantitySaleItem().fromJson2(object.toString()));
        }

        JSONObject jsonCredit = jsonReturn.optJSONObject("credit");

        if (!FormatUtils.isNull(jsonCredit)) {
            sale.setCredit(Double.valueOf(jsonCredit.getDouble("credit")));
        }

        return true;
    }

}
