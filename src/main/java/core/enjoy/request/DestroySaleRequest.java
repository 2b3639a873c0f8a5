/*
 * Cancels every transaction of an account with one DELETE per item, built from the account's rfid
 * tag and each item's id, the id that StoreSaleRequest stores after posting.
 */
package core.enjoy.request;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.consumption.model.Account;
import core.consumption.model.ConsumptionItem;
import app.system.FormatUtils;

public class DestroySaleRequest extends EnjoyRequest<DestroySaleRequest> {
    @Override
    public BackgroundJob getJobType() {  return BackgroundJob.ENJOY_DESTROY_SALE;  }

    @SerializedName("consumption")
    private final Account consumption;

    public DestroySaleRequest(final Account consumption) {
        super("rfid/%s/transactions/%s",
                "tabs/%s/transactions/%s",
                "DELETE", new Integer[]{
                        200,
                        201,
                        202,
                        204,
                        404
                });

        this.consumption = consumption;
    }

    @Override
    public boolean run() throws Exception {
        Exception anyError = null;
        boolean result = true;
        // The template is saved first because setRoute overwrites the route on each pass.
        String routeTemplate = getRoute();

        for (ConsumptionItem orderItem : consumption.getTransactions()) {
            try {
                setRoute(String.format(routeTemplate, consumption.getRfidTag(), orderItem.getItemId()));
                fetchResponse();

            } catch (Exception errItemCanceling) {
                // Failures are kept and the loop goes on, so one bad item does not stop the
                // others; only the last error is rethrown after all attempts. A 404 counts as
                // success, so items already removed pass.
                anyError = errItemCanceling;
            }
        }

        if (!FormatUtils.isNull(anyError)) {
            throw anyError;
        }

        return result;
    }
}
