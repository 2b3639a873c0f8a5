package dallaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static support.Tcp.connect;
import static support.Tcp.read;
import static support.Tcp.send;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DallaBexTest {

    @Test
    void answersBarcodeWithNameAndPriceOrNotFound() throws Exception {
        DallaBex dallaBex = new DallaBex("GERTEC");
        dallaBex.start(barcode -> barcode.equals("7891234567895")
                ? new JSONObject().put("name", "CAFE 500G").put("formatted_value", "R$ 12,90")
                : null);

        try (Socket socket = connect(6500)) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            assertEquals("#ok", read(in, 3));
            send(out, "#tc506|4.0");
            assertEquals("#alwayslive", read(in, 11));
            send(out, "#7891234567895");
            assertEquals("#CAFE 500G|R$ 12,90", read(in, 19));
            send(out, "#123");
            assertEquals("#nfound", read(in, 7));
        } finally {
            dallaBex.stop();
        }
    }
}
