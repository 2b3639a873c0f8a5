/*
 * Discovers balance devices and registers one, either on the host the request came from or on this
 * machine. When FormatUtils.resolveHost yields a host for the caller's address, both operations
 * forward to that host's "balance-discovery-execute" route. Otherwise index lists devices through
 * RetryingBalance, and store does a local round trip through toBalance and fromBalance. index then
 * replaces each discovered device with its stored PrintPoint when one matches.
 */
package core.api.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.system.ApiClient;
import app.system.FormatUtils;
import balance.RetryingBalance;
import core.data.model.device.LegacyPrintPoint;
import core.printer.model.PrintPoint;
import core.data.mongo.PrintPointDao;
import core.messaging.Response;
import exceptions.InvalidContentException;
import exceptions.ValidationException;

public class BalanceDiscoveryHandler
        extends BaseController {
    @Override
    public Response index()
            throws Exception {
        List<LegacyPrintPoint> balances = new ArrayList<>();
        final String localHost = FormatUtils.resolveHost(this.remoteAddress(), null);

        if (localHost != null) {
            JSONObject response;
            try {
                // An IOException or JSONException from the remote call becomes a
                // ValidationException carrying a peripheral-communication message.
                response = ApiClient.request(localHost, "balance-discovery-execute", "GET", new JSONObject(), 200);
            } catch (IOException | JSONException ex) {
                ex.printStackTrace();
                throw new ValidationException("Erro de comunicação com os periféricos.");
            }
            // Each element of the reply's "data" array is parsed into a LegacyPrintPoint; a
            // missing "data" key makes getJSONArray throw here, outside the catch above.
            response.getJSONArray("data").forEach(balance ->
                    balances.add((LegacyPrintPoint) (new LegacyPrintPoint()).fromJson2(balance.toString()))
            );
        } else {
            (new RetryingBalance()).listAvailable().forEach(balance -> {
                balances.add(new LegacyPrintPoint().fromBalance(balance));
            });
        }

        PrintPointDao printPointDao = new PrintPointDao();
        JSONArray data = new JSONArray();
        for (LegacyPrintPoint balance : balances) {
            List<String> hosts = new ArrayList<>();

            hosts.add("127.0.0.1");

            if (localHost != null) {
                hosts.add(localHost);
            }

            PrintPoint printPoint = printPointDao.findUnique(
                    balance.getManufacturer(),
                    hosts,
                    balance.getName(),
                    balance.getCommunicationType()
            );

            // A stored PrintPoint is returned in place of the discovered device when found;
            // otherwise the discovered device is returned as is.
            data.put(new JSONObject(
                    (printPoint == null ? balance : printPoint).toPrettyJson()
            ));
        }

        return this.jsonResponse(new JSONObject().put("data", data));
    }

    @Override
    public void store()
            throws Exception {
        LegacyPrintPoint printPoint;
        try {
            // Any parse or cast failure of the body becomes an InvalidContentException.
            printPoint = (LegacyPrintPoint) (new LegacyPrintPoint()).fromJson2(this.data().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new InvalidContentException();
        }

        final String localHost = FormatUtils.resolveHost(this.remoteAddress(), null);

        if (localHost != null) {
            JSONObject response;
            try {
                // The body goes out as toJson4, and the remote reply is parsed back into the same
                // printPoint below.
                response = ApiClient.request(
                        localHost, "balance-discovery-execute", "POST",
                        new JSONObject(printPoint.toJson4()), 201
                );
            } catch (IOException | JSONException ex) {
                ex.printStackTrace();
                throw new ValidationException("Erro de comunicação com os perifericos.");
            }

            try {
                printPoint = (LegacyPrintPoint) printPoint.fromJson2(response.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new InvalidContentException();
            }
        } else {
            // Builds a RetryingBalance from the print point and writes it back through
            // fromBalance.
            printPoint.fromBalance(printPoint.toBalance());
        }

        this.jsonResponse(new JSONObject(printPoint.toPrettyJson()));
    }
}
