/*
 * Posts each consumption item of an account as its own transaction under the account's rfid tag,
 * and writes the returned idTransaction back onto the item, where DestroySaleRequest later reads
 * it.
 */
package core.enjoy.request;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.integration3.IntegrationException;
import core.consumption.model.Account;
import core.consumption.model.ConsumptionItem;

import org.json.JSONObject;

public class StoreSaleRequest extends EnjoyRequest<StoreSaleRequest> {
    @Override
    public BackgroundJob getJobType() { return BackgroundJob.ENJOY_STORE_SALE; }

    @SerializedName("consumption")
    private final Account consumption;

    public StoreSaleRequest(final Account consumption) {
        super("rfid/%s/transactions", "tabs/%s/transactions", "POST");
        this.consumption = consumption;
    }

    @Override
    public boolean run() throws Exception {
        String route = String.format(getRoute(), consumption.getRfidTag());
        setRoute(route);

        boolean result = true;
        IntegrationException lastError = null;

        for(ConsumptionItem item: consumption.getTransactions()) {
            try {

                String itemJson = item.toJsonString();
                // optString leaves the id empty when the reply lacks idTransaction.
                var jsonResponse = parseResponse(itemJson);
                var jsonTransaction = new JSONObject(jsonResponse);
                item.setItemId(jsonTransaction.optString("idTransaction"));
            } catch (IntegrationException err) {
                result = false;
                lastError = err;
            }
        }

        if(lastError != null) {
            throw lastError;
        }

        return result;
    }
}
