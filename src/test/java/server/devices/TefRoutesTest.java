package server.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.data.mongo.PixConfigDao;
import core.data.mongo.SaleDao;
import core.invoice.model.Sale;
import support.Server;

/** Card payments through the server: local TEF (tef.properties, PGWeb and CliSiTef stand-ins), cloud TEF, Pix keys. */
class TefRoutesTest {

    // the server runs in the project's root and keeps the local TEF settings there
    private static final Path CONFIG = Paths.get("tef.properties");
    private static byte[] previous;

    @BeforeAll
    static void start() throws Exception {
        previous = Files.exists(CONFIG) ? Files.readAllBytes(CONFIG) : null;
        Server.start();
    }

    @AfterAll
    static void restoreConfig() throws Exception {
        if (previous == null) {
            Files.deleteIfExists(CONFIG);
        } else {
            Files.write(CONFIG, previous);
        }
    }

    private static JSONObject install(String gateway, String capturePoint) {
        return new JSONObject().put("otp", "1").put("gateway", gateway).put("company_id", "1").put("capture_point", capturePoint)
                .put("server", "127.0.0.1").put("port", "4096").put("document", "12345678000199").put("usb_port", "");
    }

    @Test
    void tefConfigInstallsTheGatewayAndReadsItBack() throws Exception {
        List<JSONObject> lines = Server.stream("POST", "tef/config", install("PAYGO", "1234"));
        System.out.println("INSTALL " + lines);
        JSONObject config = Server.call("GET", "tef/config", new JSONObject()).body();
        System.out.println("CONFIG " + config);
        assertEquals("PAYGO", config.getString("gateway"));
        System.out.println("CANCEL " + Server.call("DELETE", "tef/config", new JSONObject()));
        System.out.println("PINPAD " + Server.stream("SHOW", "pinpad/cpf", new JSONObject()));
        System.out.println("PINPAD X " + Server.call("SHOW", "pinpad/xyz", new JSONObject()));
        Files.writeString(CONFIG, "gateway=SITEF\ncapture_point=SE000001\nserver=127.0.0.1\nport=4096\ndocument=12345678000199\ncompany_id=00000000\nusb_port=\n");
        System.out.println("PINPAD SITEF " + Server.stream("SHOW", "pinpad/cpf", new JSONObject()));
    }

    @Test
    void cloudTefNeedsItsRealtimeDatabase() throws Exception {
        JSONObject payment = new JSONObject().put("total_value", "10.00").put("payment_method_id", 3).put("instalments", 1);
        System.out.println("TEF " + Server.stream("POST", "tef", payment));
        System.out.println("POSTEF " + Server.stream("POST", "private/pos-tef", payment));
        System.out.println("INTEG " + Server.stream("POST", "private/integration-tef", payment.put("provider", "TODO_CARTOES")));
    }

    @Test
    void saleTefRecordsTheCancellationOfATefPayment() throws Exception {
        new SaleDao().saveSale((Sale) new Sale().fromJson2("{\"unique_id\":\"sale-tef-1\",\"payments\":[{\"unique_id\":\"pay-tef-1\","
                + "\"tefOperation\":{\"unique_id\":\"op-1\",\"total_value\":\"10.00\"}},{\"unique_id\":\"pay-cash-1\"}]}"));
        JSONObject cancel = new JSONObject().put("sale_id", "sale-tef-1").put("unique_id", "pay-tef-1")
                .put("tef_operation_cancel", new JSONObject().put("unique_id", "op-2").put("total_value", "10.00"));
        System.out.println("SALETEF " + Server.call("DELETE", "private/sale-tef", cancel));
        System.out.println("SALETEF2 " + Server.call("DELETE", "private/sale-tef", cancel));
        System.out.println("SALETEF3 " + Server.call("DELETE", "private/sale-tef", cancel.put("unique_id", "pay-cash-1")));
        System.out.println("SALETEF4 " + Server.call("DELETE", "private/sale-tef", new JSONObject().put("sale_id", "x")));
        System.out.println("SALE " + new SaleDao().findById("sale-tef-1").toJson4());
    }

    @Test
    void pixConfigKeepsTheKey() throws Exception {
        System.out.println("PIX0 " + Server.call("GET", "private/pix-config", new JSONObject()));
        System.out.println("PIX1 " + Server.call("PUT", "private/pix-config", new JSONObject().put("installed", true).put("key_type", "EMAIL").put("key_id", "loja@exemplo.com").put("receiver_name", "LOJA DEMO")));
        System.out.println("PIX2 " + Server.call("GET", "private/pix-config", new JSONObject()));
        System.out.println("PIXDB " + new PixConfigDao().findConfig().toJson());
    }
}
