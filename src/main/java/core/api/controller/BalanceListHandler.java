/*
 * Lists balances available on this machine, and echoes one balance back after a round trip through
 * the device layer, both as toJson4 JSON.
 */
package core.api.controller;

import org.json.JSONArray;
import org.json.JSONObject;

import balance.RetryingBalance;
import core.data.model.device.LegacyPrintPoint;
import core.messaging.Response;
import exceptions.InvalidContentException;

public class BalanceListHandler extends BaseController {
    /**
     * Created with each handler instance and used only by index.
     */
    private final RetryingBalance balanceDevice = new RetryingBalance();

    @Override
    public Response index() {
        JSONArray data = new JSONArray();
        this.balanceDevice.listAvailable().forEach(balance ->
                data.put(new JSONObject(
                        (new LegacyPrintPoint()).fromBalance(balance).toJson4()
                ))
        );
        return this.jsonResponse(new JSONObject().put("data", data));
    }

    @Override
    public void store() throws Exception {
        LegacyPrintPoint printPoint;
        try {
            printPoint = (LegacyPrintPoint) (new LegacyPrintPoint()).fromJson2(this.data().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new InvalidContentException();
        }

        // The reply is whatever fromBalance writes from this balance into the parsed print point;
        // parse failures become InvalidContentException.
        RetryingBalance balance = printPoint.toBalance();

        this.jsonResponse(new JSONObject(printPoint.fromBalance(balance).toJson4()));
    }
}
