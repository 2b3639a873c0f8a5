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
import core.invoice.model.Payment;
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
        assertEquals("OPERACAO CONCLUIDA", lines.get(lines.size() - 1).getString("message"));
        assertTrue(Files.readString(CONFIG).contains("gateway=PAYGO"));
        JSONObject config = Server.call("GET", "tef/config", new JSONObject()).body();
        assertEquals("PAYGO", config.getString("gateway"));
        assertEquals("1234", config.getString("capture_point"));
        assertEquals(204, Server.call("DELETE", "tef/config", new JSONObject()).status());
        assertTrue(Files.readString(CONFIG).contains("gateway=PAYGO"));
    }

    @Test
    void tefConfigReportsMissingSettingsAndRefusesToCancelWithoutThem() throws Exception {
        Files.deleteIfExists(CONFIG);
        assertTrue(Server.call("GET", "tef/config", new JSONObject()).body().isEmpty());
        Server.Reply cancel = Server.call("DELETE", "tef/config", new JSONObject());
        assertEquals(422, cancel.status());
        assertEquals("TEF não configurado.", cancel.body().getString("message"));

        List<JSONObject> lines = Server.stream("POST", "tef/config", install("PAYGO", "1234").put("otp", (Object) null));
        assertTrue(lines.get(lines.size() - 1).getString("message").contains("otp"), lines.toString());
        assertTrue(Server.call("GET", "tef/config", new JSONObject()).body().isEmpty());
    }

    @Test
    void pinpadCapturesNoDocumentThroughPayGoAndRejectsUnknownReference() throws Exception {
        Files.writeString(CONFIG, "gateway=PAYGO\ncapture_point=1234\nserver=127.0.0.1\nport=4096\ndocument=12345678000199\ncompany_id=1\nusb_port=\n");
        Server.Reply reply = Server.call("SHOW", "pinpad/cpf", new JSONObject());
        assertEquals(200, reply.status());
        assertTrue(reply.body().isEmpty(), reply.body().toString());
        Server.Reply unknown = Server.call("SHOW", "pinpad/passport", new JSONObject());
        assertEquals(400, unknown.status());
        assertEquals("invalid reference", unknown.body().getString("message"));
    }

    @Test
    void integrationTefRefusesAnIntegrationWithoutPayments() throws Exception {
        JSONObject payment = new JSONObject().put("total_value", "10.00").put("payment_method_id", 3).put("instalments", 1)
                .put("pay_method", "TODO_CARTOES");
        Server.Reply reply = Server.call("POST", "private/integration-tef", payment);
        assertEquals(422, reply.status());
        assertEquals("Integração (TODO_CARTOES) não suportada.", reply.body().getString("message"));
    }

    @Test
    void saleTefRecordsTheCancellationOfATefPaymentOnce() throws Exception {
        new SaleDao().saveSale((Sale) new Sale().fromJson2("{\"unique_id\":\"sale-tef-1\",\"payments\":[{\"unique_id\":\"pay-tef-1\","
                + "\"tefOperation\":{\"unique_id\":\"op-1\",\"total_value\":\"10.00\"}},{\"unique_id\":\"pay-cash-1\"}]}"));
        JSONObject cancel = new JSONObject().put("sale_id", "sale-tef-1").put("unique_id", "pay-tef-1")
                .put("tef_operation_cancel", new JSONObject().put("unique_id", "op-2").put("total_value", "10.00"));

        assertEquals(200, Server.call("DELETE", "private/sale-tef", cancel).status());
        Payment payment = new SaleDao().findById("sale-tef-1").getPayments().get(0);
        assertEquals("op-2", payment.getTefOperation().getCancellation().getKey());

        Server.Reply again = Server.call("DELETE", "private/sale-tef", cancel);
        assertEquals(409, again.status());
        assertEquals("Operação TEF já cancelada.", again.body().getString("message"));
        Server.Reply cash = Server.call("DELETE", "private/sale-tef", cancel.put("unique_id", "pay-cash-1"));
        assertEquals("Pagamento não é uma operação TEF.", cash.body().getString("message"));
        assertEquals(404, Server.call("DELETE", "private/sale-tef", cancel.put("sale_id", "sale-tef-9")).status());
        assertEquals(422, Server.call("DELETE", "private/sale-tef", new JSONObject().put("sale_id", "sale-tef-1")).status());
    }

    @Test
    void pixConfigKeepsTheKey() throws Exception {
        assertEquals(false, Server.call("GET", "private/pix-config", new JSONObject()).body().getBoolean("installed"));
        JSONObject key = new JSONObject().put("installed", true).put("key_type", "EMAIL").put("key_id", "loja@exemplo.com");
        assertEquals(200, Server.call("PUT", "private/pix-config", key).status());

        assertEquals("loja@exemplo.com", new PixConfigDao().findConfig().getKeyId());
        JSONObject read = Server.call("GET", "private/pix-config", new JSONObject()).body();
        assertEquals("EMAIL", read.getString("key_type"));
        assertNotNull(read.getString("created_at"));
    }
}
