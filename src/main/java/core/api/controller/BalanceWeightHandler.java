/*
 * Reads a weight from the balance described in the request body and returns it under "weight". The
 * body is parsed and validated into a LegacyPrintPoint, turned into a RetryingBalance, and read up
 * to five times until a nonzero reading arrives.
 */
package core.api.controller;

import org.json.JSONObject;

import app.system.FormatUtils;
import balance.RetryingBalance;
import core.connection.Connection;
import core.data.model.device.LegacyPrintPoint;
import core.messaging.Response;

public class BalanceWeightHandler implements RestResource {

    @Override
    public Response store(Connection connection, JSONObject data) {
        LegacyPrintPoint balancePrintPoint = new LegacyPrintPoint();
        LegacyPrintPoint newBalancePrintPoint;
        try {
            newBalancePrintPoint = (LegacyPrintPoint) balancePrintPoint.fromJson2(data.toString());
            if (!(newBalancePrintPoint.isValid())) return new Response(400, "new balance invalid");
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(400, "broken content");
        }
        Double value = null;
        try {
            RetryingBalance balance = newBalancePrintPoint.toBalance();
            Exception exception = null;
            // exception is cleared on each successful read, so only the last attempt's failure
            // counts, and a zero or null reading retries without failing. The 50 ms pause also
            // follows the fifth attempt, up to 250 ms in all.
            for (int i = 0; i < 5; i++) {
                try {
                    value = balance.readWeight();
                    exception = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    exception = e;
                }
                if (
                        exception == null
                        && value != null
                        && value != 0
                ) break;
                FormatUtils.sleepMillis(50);
            }
            // Only a failure on the fifth attempt gives 409; if that attempt returned zero or null
            // without error, the value is still returned with 200.
            if (exception != null) {
                return new Response(409, exception.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures while building the balance give 409 with their message, or 400 "Error
            // balance" when the message is null or empty.
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                return new Response(409, e.getMessage());
            }
            return new Response(400, "Error balance");
        }
        JSONObject response = new JSONObject().put("weight", value);
        return new Response(200, response);
    }
}
