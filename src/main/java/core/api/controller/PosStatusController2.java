/*
 * Opens the cash drawer for a given pos_status_id over the caller's socket and answers 200; a
 * missing or null id answers 400.
 */
package core.api.controller;

import core.connection.Connection;
import core.messaging.Response;
import core.drawer.CashDrawerOpener;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class PosStatusController2 implements RestResource {

    @Override
    public Response store(Connection conn, JSONObject request) throws Exception {
        // has alone is not enough, since a JSON null under the key would make getString throw, so
        // both checks are needed.
        if (request.has("pos_status_id") && !request.isNull("pos_status_id")) {
            String posStatusId = request.getString("pos_status_id");
            new CashDrawerOpener(posStatusId, posStatusId)
                .setSocket(conn.getSocket()).openDrawer();
            return new Response(HttpURLConnection.HTTP_OK, new JSONObject());
        }
        return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "invalid content");
    }
}
