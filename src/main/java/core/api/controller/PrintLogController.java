/*
 * Accepts print jobs and print-log status updates from clients and hands both to PrintReportBase.
 */
package core.api.controller;

import app.system.FormatUtils;
import core.connection.Connection;
import core.messaging.Response;
import core.receipt.PrintReportBase;

import org.json.JSONObject;

public class PrintLogController implements RestResource {

    @Override
    public Response store(Connection connection, JSONObject data){
        // Validate presence of data
        if (!data.has("data") || data.isNull("data")) {
            return new Response(400, "invalid print model");
        }

        // Add connection info to data
        JSONObject printModel = data.getJSONObject("data");
        // The connection socket's peer address is stored in the model as ip_server before it is
        // queued.
        printModel.put("ip_server", connection.getSocket().getInetAddress().getHostAddress());

        // Notify print queue
        try {
            // The model is queued as raw JSON text; any exception is answered with 422 and the
            // exception message.
            PrintReportBase.enqueueRaw(printModel.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(422, e.getMessage());
        }

        return new Response(201, new JSONObject());
    }

    @Override
    public Response update(Connection connection, JSONObject request) {
        // Validate presence of data
        if (!request.has("data") || request.isNull("data")) {
            return new Response(400, "invalid log model");
        }

        // The data field is read as a string and parsed into an object, and a false result from
        // updateStatusFromJson is answered with 400.
        if (!PrintReportBase.updateStatusFromJson(FormatUtils.parseJsonObject(request.optString("data")))) {
            return new Response(400, "error persist print log");
        }

        return new Response(204, new JSONObject());
    }
}
