/*
 * Submits a sale to buyProducts and merges the reply back into the same Sale object. Each returned
 * sale product is appended to the sale's list, and when a credit object is present, its credit
 * value is copied onto the sale.
 */
package core.beerpass.api.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import core.beerpass.model.Sale;
import core.beerpass.model.sale.QuantitySaleProduct;
import core.beerpass.net.PosIntegration;
import core.enums.BackgroundJob;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreSaleJob extends AuthenticatedApiJob<StoreSaleJob> {

    @SerializedName("sale")
    private final Sale sale;

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.BEERPASS_STORE_SALE;
    }

    public StoreSaleJob(PosIntegration pos, Sale sale) {
        super(pos, "buyProducts", "POST");
        this.sale = sale;
    }

    @Override
    public boolean run() throws Exception {
        JSONObject json = new JSONObject(sale.toJson());
        // The products array is replaced by its own string form, so the body carries products as
        // JSON-encoded text rather than a nested array.
        json.put("products", json.getJSONArray("products").toString());

        JSONObject response = sendRequest(json.toString());

        JSONArray saleProducts = response.optJSONArray("saleProducts");
        // Returning false here comes after the request has already passed the success check.
        if (saleProducts == null) {
            return false;
        }
        for (Object obj : saleProducts) {
            sale.getSaleProducts().add(new QuantitySaleProduct().fromJson2(obj.toString()));
        }

        JSONObject credit = response.optJSONObject("credit");
        // credit.getDouble throws if the credit object lacks a numeric credit field.
        if (!FormatUtils.isNull(credit)) {
            sale.setCredit(credit.getDouble("credit"));
        }

        return true;
    }
}
