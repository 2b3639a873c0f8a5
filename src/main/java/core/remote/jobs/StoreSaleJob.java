/*
 * Posts a sale to "buyProducts" and merges the server's reply into the same Sale object. The
 * product lines returned in "saleProducts" are appended to the sale's list. An optional "credit"
 * object in the reply sets the sale's credit.
 */
package core.remote.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;
import core.mytapp.sale.Sale;
import core.mytapp.sale2.QuantitySaleItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreSaleJob extends RemoteJob<StoreSaleJob> {
    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.MYTAPP_STORE_SALE;
    }

    @SerializedName("sale")
    private Sale sale;

    public StoreSaleJob(PosIntegration settings, Sale sale){
        super(settings,"buyProducts", "POST");

        this.sale = sale;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject json = new JSONObject(sale.toJson4());

        // The products array is replaced by its JSON text, so the server receives products as a
        // string field; toJson4 must produce a "products" array, or getJSONArray throws.
        json.put("products", json.getJSONArray("products").toString());

        if(!FormatUtils.isEmptyText(settings.getBarId()))
            json.put("bar_id", settings.getBarId());

        JSONObject response = send(json.toString());

        JSONArray dataArray = response.optJSONArray("saleProducts");
        if(dataArray == null)
            return false;

        for(Object o : dataArray)
            sale.getSaleProducts().add(new QuantitySaleItem().fromJson2(o.toString()));

        JSONObject credit = response.optJSONObject("credit");
        // The sale's credit changes only when the response carries a "credit" object.
        if(!FormatUtils.isNull(credit))
            sale.setCredit(credit.getDouble("credit"));

        return true;
    }
}
