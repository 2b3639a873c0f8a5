package server.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.Tcp.connect;
import static support.Tcp.read;
import static support.Tcp.send;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.data.mongo.KdsRepository;
import core.data.mongo.ProductBarcodeDao;
import core.data.mongo.ProductDao;
import core.invoice.model.Product;
import core.invoice.model.ProductReference;
import core.order2.Order;
import support.Server;

/** The barcode price checker (port 6500) and the order-status terminal that the server starts once they are saved. */
class TerminalRoutesTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    @Test
    void priceCheckerAnswersBarcodeOfSavedProductWithNameAndPrice() throws Exception {
        new ProductDao().save((Product) new Product().fromJson2("{\"id\":\"91001\",\"name\":\"CAFE TESTE\",\"unitary_value\":12.9}"));
        new ProductBarcodeDao().save(new ProductReference().fromJson2("{\"code\":\"7890000091001\",\"product_id\":91001}"));

        assertEquals(201, Server.call("POST", "private/price-checker", new JSONObject().put("manufacturer", "GERTEC")).status());
        try (Socket socket = connect(6500)) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            assertEquals("#ok", read(in, 3));
            send(out, "#tc506|4.0");
            assertEquals("#alwayslive", read(in, 11));
            send(out, "#7890000091001");
            assertEquals("#CAFE TESTE|R$12,90", read(in, 19));
            send(out, "#7890000091999");
            assertEquals("#nfound", read(in, 7));
        }

        JSONObject saved = Server.call("GET", "private/price-checker", new JSONObject()).body().getJSONArray("data").getJSONObject(0);
        assertEquals("GERTEC", saved.getString("manufacturer"));
        assertEquals(204, Server.call("DELETE", "private/price-checker/" + saved.getString("unique_id"), new JSONObject()).status());
        assertThrows(ConnectException.class, () -> {
            for (int i = 0; i < 50; i++, Thread.sleep(100)) { // the stop closes the port before the reply; probed a while in case the refusal comes late
                new Socket("127.0.0.1", 6500).close();
            }
        });
        JSONArray brands = Server.call("GET", "private/price-checker-config", new JSONObject()).body().getJSONArray("manufacturers");
        assertTrue(brands.toString().contains("\"GERTEC\""), brands.toString());
    }

    @Test
    void orderStatusTerminalConcludesThenDeliversKdsOrder() throws Exception {
        new KdsRepository().saveOrder((Order) new Order().fromJson2("{\"unique_id\":\"kds-torsario-1\",\"origin\":\"SALE\","
                + "\"code\":\"4711\",\"status\":\"DOING\",\"history\":[],\"products\":[],\"combos\":[]}"));
        JSONObject terminal = Server.call("POST", "private/torsario", new JSONObject().put("manufacturer", "GERTEC").put("port", "6551")).body();

        try (Socket socket = connect(6551)) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            assertEquals("\u0003\0\0\0", read(in, 4));
            send(out, "OK");
            assertEquals("INFORME O PEDIDO", readScreen(in, out));
            assertEquals("PEDIDO CONCLUIDO", typeCode(in, out, "4711"));
            assertEquals("CONCLUDED", new KdsRepository().findById("kds-torsario-1").getStatus());
            assertEquals("PEDIDO ENTREGUE", typeCode(in, out, "4711"));
            assertEquals("DELIVERED", new KdsRepository().findById("kds-torsario-1").getStatus());
            assertEquals("PEDIDO INVALIDO", typeCode(in, out, "4712"));
        } finally {
            Server.call("DELETE", "private/torsario/" + terminal.getString("unique_id"), new JSONObject());
        }
        JSONArray models = Server.call("GET", "private/torsario-config", new JSONObject()).body().getJSONArray("manufacturers");
        assertTrue(models.toString().contains("\"port\":6550"), models.toString());
    }

    // Types the code and Enter: the answer is shown until the terminal's next reply, which brings back the idle screen
    private static String typeCode(InputStream in, OutputStream out, String code) throws Exception {
        send(out, "\u001D" + code);
        assertEquals("\u001E\0\0\0", read(in, 4));
        assertEquals(code, readScreen(in, out));
        send(out, "\u001D\r");
        assertEquals("\u0027\0\0\0", read(in, 4));
        send(out, "OK");
        String answer = readText(in);
        send(out, "OK");
        assertEquals("INFORME O PEDIDO", readScreen(in, out));
        return answer;
    }

    // A screen is a clear (0x27) then the text (0x33), each answered by the terminal
    private static String readScreen(InputStream in, OutputStream out) throws Exception {
        assertEquals("\u0027\0\0\0", read(in, 4));
        send(out, "OK");
        String text = readText(in);
        send(out, "OK");
        return text;
    }

    private static String readText(InputStream in) throws Exception {
        assertEquals(0x33, in.read());
        in.read();
        int length = in.read();
        in.read();
        return read(in, length).replace("\0", "").trim();
    }
}
