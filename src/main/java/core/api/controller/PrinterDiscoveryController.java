/*
 * Discovers printers and applies printer configuration either through a remote client's API or
 * through the local print manager, depending on whether the caller's address resolves. Listing
 * merges the discovered printers with stored print points and prefers the stored record. Storing
 * sends the print point to the remote API or applies it locally, then answers with the resulting
 * print point.
 */
package core.api.controller;

import app.system.ApiClient;
import app.system.FormatUtils;
import br.com.mibezo.core.PrinterDevice;
import core.printer.model.PrintPoint;
import core.data.mongo.PrintPointDao;
import core.messaging.Response;
import core.receipt.PrintReportBase;
import exceptions.InvalidContentException;
import exceptions.ValidationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterDiscoveryController extends BaseController {

    @Override
    public Response index() throws Exception {
        List<PrintPoint> devices = new ArrayList<>();
        // A null from resolveHost routes the work to the local print manager; a non-null host is
        // called through the client API.
        String remoteAddr = FormatUtils.resolveHost(remoteAddress(), null);
        if (remoteAddr != null) {
            JSONObject obj;
            try {// API Cliente
                // I/O and JSON failures of the remote call become one validation error; each
                // element of the returned data array is then parsed into a PrintPoint.
                obj = ApiClient.request(remoteAddr, "printer-discovery-execute", "GET", new JSONObject(), 200);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                throw new ValidationException("Erro de comunicação com os periféricos.");
            }
            obj.getJSONArray("data").forEach(element -> {
                devices.add((PrintPoint) new PrintPoint().fromJson2(element.toString()));
            });
        } else {
            PrintReportBase.getManager().listDevices().forEach((printer) -> {
                devices.add(new PrintPoint().fromDevice(printer));
            });
        }
        PrintPointDao printPointDAO = new PrintPointDao();
        JSONArray array = new JSONArray();
        for (PrintPoint printPoint : devices) {
            List<String> localhost = new ArrayList<>();
            localhost.add("127.0.0.1");
            if (remoteAddr != null) {
                localhost.add(remoteAddr);
            }
            PrintPoint found = printPointDAO.findUnique(printPoint.getIp(), localhost, printPoint.getManufacturer(), printPoint.getPrinterModel());
            if (found == null) {
                array.put(new JSONObject(printPoint.toPrettyJson()));
            } else {
                array.put(new JSONObject(found.toPrettyJson()));
            }
        }
        return jsonResponse(new JSONObject().put("data", array));
    }

    @Override
    public void store() throws Exception {
        PrintPoint printPoint;
        try {
            printPoint = (PrintPoint) new PrintPoint().fromJson2(data().toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidContentException();
        }
        String remoteAddr = FormatUtils.resolveHost(remoteAddress(), null);
        if (remoteAddr != null) {
            JSONObject obj;
            try {// API Cliente
                // The remote reply is parsed back into the same PrintPoint instance, and a parse
                // failure is reported as invalid content.
                obj = ApiClient.request(remoteAddr, "printer-discovery-execute", "POST", new JSONObject(printPoint.toJson4()), 201);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                throw new ValidationException("Erro de comunicação com os perifericos.");
            }
            try {
                printPoint = (PrintPoint) printPoint.fromJson2(obj.toString());
            } catch (Exception e) {
                e.printStackTrace();
                throw new InvalidContentException();
            }
        } else {
            // Locally, the device is applied and its resulting state is copied back into the print
            // point.
            PrinterDevice device = printPoint.toDevice();
            try {
                PrintReportBase.getManager().applyDevice(device);
            } catch (Exception e) {
                e.printStackTrace();
                throw new ValidationException("error in set configuration");
            }
            printPoint.fromDevice(device);
        }
        jsonResponse(new JSONObject(printPoint.toPrettyJson()));
    }

}
