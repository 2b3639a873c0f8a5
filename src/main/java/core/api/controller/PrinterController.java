/*
 * Lists and configures the printers known to the local print manager, converting between
 * PrintPoint models and printer devices.
 */
package core.api.controller;

import br.com.mibezo.core.PrinterDevice;
import core.printer.model.PrintPoint;
import core.messaging.Response;
import core.receipt.PrintReportBase;
import exceptions.InvalidContentException;
import exceptions.ValidationException;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrinterController extends BaseController {

    @Override
    public Response index() {

        JSONArray array = new JSONArray();

        PrintReportBase.getManager().listDevices().forEach((device) -> {
            array.put(new JSONObject(new PrintPoint().fromDevice(device).toJson4()));
        });

        return jsonResponse(new JSONObject().put("data", array));

    }

    @Override
    public void store() throws Exception {
        PrintPoint printPoint;
        try {
            // Any failure to parse the request body is reported as invalid content after its stack
            // trace is printed.
            printPoint = (PrintPoint) new PrintPoint().fromJson2(data().toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidContentException();
        }
        PrinterDevice device = printPoint.toDevice();
        try {
            // A failure while applying the device becomes a validation error, and no device JSON
            // is built in that case.
            PrintReportBase.getManager().applyDevice(device);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ValidationException("Erro na configuração da impressora.");
        }
        // The JSON is built from the device after applyDevice, so it reflects the device's state
        // as applied.
        jsonResponse(new JSONObject(printPoint.fromDevice(device).toJson4()));
    }
}
