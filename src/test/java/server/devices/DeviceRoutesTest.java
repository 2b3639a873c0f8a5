package server.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.data.mongo.BalanceConfigDao;
import core.data.mongo.CustomerServiceDao;
import support.Server;

/** Scales and turnstiles driven through the server's routes. */
class DeviceRoutesTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    private static JSONObject scale(String manufacturer, String connection) {
        return new JSONObject().put("manufacturer", manufacturer).put("communication_type", connection)
                .put("name", "COM3").put("port", "COM3").put("baudrate", "9600").put("databits", "8").put("parity", "0");
    }

    @Test
    void balanceReadsTheWeightThroughTheVendorLibrary() throws Exception {
        Server.Reply reply = Server.call("POST", "balance", scale("TOLEDO", "DLL"));
        assertEquals(200, reply.status(), reply.body().toString());
        assertEquals(1.234, reply.body().getDouble("weight"));
    }

    @Test
    void balanceRejectsIncompleteSettingsAndReportsAPortItCannotOpen() throws Exception {
        assertEquals(400, Server.call("POST", "balance", scale("TOLEDO", "DLL").put("manufacturer", "")).status());
        Server.Reply serial = Server.call("POST", "balance", scale("TOLEDO", "SERIAL").put("port", "/dev/ttyNONE"));
        assertEquals(409, serial.status());
        assertTrue(serial.body().getString("message").contains("/dev/ttyNONE"), serial.body().toString());
    }

    @Test
    void balanceConfigKeepsTheScaleSettings() throws Exception {
        JSONObject settings = new JSONObject().put("show_balance", true).put("use_optionals", false);
        assertEquals(200, Server.call("PUT", "private/balance-config", settings).status());
        assertTrue(new BalanceConfigDao().findConfig().getShowBalance());
        assertTrue(Server.call("GET", "private/balance-config", new JSONObject()).body().getJSONObject("data")
                .getJSONObject("properties").getBoolean("show_balance"));
    }

    @Test
    void balanceDiscoveryListsThePortsOfThisMachineAndChecksAScale() throws Exception {
        JSONArray found = Server.call("GET", "private/balance-discovery", new JSONObject()).body().getJSONArray("data");
        JSONArray local = Server.call("GET", "balance-discovery-execute", new JSONObject()).body().getJSONArray("data");
        assertEquals(local.length(), found.length());
        for (int i = 0; i < found.length(); i++) {
            assertEquals(local.getJSONObject(i).getString("name"), found.getJSONObject(i).getJSONObject("properties").getString("name"));
        }
        JSONObject checked = Server.call("POST", "private/balance-discovery", scale("TOLEDO", "DLL")).body().getJSONObject("properties");
        assertEquals("TOLEDO", checked.getString("manufacturer"));
        assertEquals("COM3", checked.getString("port"));
    }

    @Test
    void turnstileAllowsAFreeCardAndDeniesTheCardOfAnOpenOrder() throws Exception {
        new CustomerServiceDao().getCollection().insertOne(new Document("_id", "turnstile-order").append("unique_id", "turnstile-order")
                .append("code", "98761").append("normalize_code", "98761").append("is_unique", true).append("status_id", 1));
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(10000);
            JSONObject config = new JSONObject().put("manufacturer", "HENRY").put("ip", "127.0.0.1").put("port", listener.getLocalPort());
            assertEquals(201, Server.call("POST", "private/turnstile", config).status());
            JSONObject saved = Server.call("GET", "private/turnstile", new JSONObject()).body();
            assertEquals(listener.getLocalPort(), saved.getInt("port"));
            Server.call("PUT", "private/turnstile/" + saved.getString("unique_id"), config);
            try (Socket turnstile = listener.accept()) {
                turnstile.setSoTimeout(5000);
                assertEquals("01+REON+000+6]7]Acesso liberado}Volte Sempre]", request(turnstile, "0012345"));
                assertEquals("01+REON+000+30]5]Acesso Negado}Valide no Caixa]", request(turnstile, "0098761"));
            } finally {
                Server.call("DELETE", "private/turnstile/" + saved.getString("unique_id"), new JSONObject());
            }
        } finally {
            new CustomerServiceDao().getCollection().deleteOne(new Document("_id", "turnstile-order"));
        }
        assertTrue(Server.call("GET", "private/turnstile", new JSONObject()).body().isNull("unique_id"));
    }

    // Sends an access request as the turnstile does and returns the reply's data, skipping the card lists sent to it
    private static String request(Socket turnstile, String card) throws Exception {
        String data = "01+REON+000+0]" + card + "]10/12/2026 12:00:00]1]0]";
        byte[] frame = new byte[data.length() + 5];
        frame[0] = 2;
        frame[1] = (byte) data.length();
        byte check = frame[1];
        for (int i = 0; i < data.length(); i++) {
            frame[i + 3] = (byte) data.charAt(i);
            check ^= frame[i + 3];
        }
        frame[frame.length - 2] = check;
        frame[frame.length - 1] = 3;
        OutputStream out = turnstile.getOutputStream();
        out.write(frame);
        out.flush();
        DataInputStream in = new DataInputStream(turnstile.getInputStream());
        while (true) {
            byte[] header = new byte[3];
            in.readFully(header);
            byte[] body = new byte[(header[1] & 0xFF) + 2];
            in.readFully(body);
            String reply = new String(body, 0, body.length - 2, StandardCharsets.ISO_8859_1);
            if (reply.contains("REON")) {
                return reply;
            }
        }
    }
}
