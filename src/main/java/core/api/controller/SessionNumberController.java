/*
 * Hands out the next NORMAL sale number for the current session terminal and, on update, wipes
 * every stored number record.
 */
package core.api.controller;

import core.config.model.Terminal;
import core.data.mongo.AppSessionDao;
import core.data.mongo.NumberDao;
import core.enums.OrderType;
import core.invoice.model.InvoiceSequence;
import core.connection.Connection;
import core.messaging.Response;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SessionNumberController implements RestResource {
    private NumberDao numberRepository;

    public SessionNumberController() {
        this.numberRepository = new NumberDao();
    }

    @Override
    public Response store(Connection conn, JSONObject request) throws Exception {
        // A number is only issued while a current session terminal exists; without one the reply
        // is 400.
        Terminal terminal = new AppSessionDao().findCurrent();
        if (terminal == null) {
            return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "server without active session");
        }
        // The sequence is derived from the terminal's general settings, and this call always uses
        // the NORMAL order type.
        return new Response(HttpURLConnection.HTTP_CREATED,
            new JSONObject().put("number", InvoiceSequence.nextNumber(terminal.getGeneralSetting(), OrderType.NORMAL)));
    }

    @Override
    public Response update(Connection conn, JSONObject request) throws Exception {
        // deleteAll clears every record NumberDao holds, the same store PosOpeningController reads
        // the last sale numbers from.
        numberRepository.deleteAll();
        return new Response(HttpURLConnection.HTTP_NO_CONTENT, new JSONObject());
    }
}
