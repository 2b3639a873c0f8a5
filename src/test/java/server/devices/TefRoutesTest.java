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
    void tefConfigInstallsTheGatewayReadsItBackAndRemovesIt() throws Exception {
        Server.stream("POST", "tef/config", install("PAYGO", "1234"));
        assertTrue(Files.readString(CONFIG).contains("gateway=PAYGO"));
        JSONObject config = Server.call("GET", "tef/config", new JSONObject()).body();
        assertEquals("PAYGO", config.getString("gateway"));
        assertEquals("1234", config.getString("capture_point"));
        assertEquals(204, Server.call("DELETE", "tef/config", new JSONObject()).status());
        assertTrue(Server.call("GET", "tef/config", new JSONObject()).body().isEmpty());
    }

    @Test
    void tefConfigReportsMissingSettingsAndRefusesToRemoveWithoutThem() throws Exception {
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
    void pinpadCapturesTheCpfThroughSiTefAndRejectsUnknownReference() throws Exception {
        Server.stream("POST", "tef/config", install("SITEF", "SE000001"));
        Server.Reply reply = Server.call("SHOW", "pinpad/cpf", new JSONObject());
        assertEquals(200, reply.status());
        assertTrue(reply.body().getString("data").matches("\\d{11}"), reply.body().toString());
        Server.Reply unknown = Server.call("SHOW", "pinpad/passport", new JSONObject());
        assertEquals(400, unknown.status());
        assertEquals("invalid reference", unknown.body().getString("message"));
    }

    @Test
    void integrationTefSellsOnPayGoAndVoidsASale() throws Exception {
        sellAndVoid("PAYGO", "1234");
    }

    @Test
    void integrationTefSellsOnSiTefAndVoidsASale() throws Exception {
        sellAndVoid("SITEF", "SE000001");
    }

    private static JSONObject last(List<JSONObject> lines) {
        return lines.get(lines.size() - 1);
    }

    // A credit sale in installments and a debit sale with their prompts, a declined amount, and the void of the debit
    private static void sellAndVoid(String gateway, String capturePoint) throws Exception {
        Server.stream("POST", "tef/config", install(gateway, capturePoint));
        List<JSONObject> credit = Server.stream("POST", "private/integration-tef",
                new JSONObject().put("total_value", "150.00").put("payment_method_id", 3).put("installments", 3));
        assertTrue(credit.size() > 1 && credit.get(0).getBoolean("disablePrev"), credit.toString());
        JSONObject sale = last(credit);
        assertEquals(gateway, sale.getString("gateway"));
        assertEquals("CREDIT", sale.getString("pay_method"));
        assertEquals(3, sale.getInt("installments"));
        assertTrue(sale.getString("customer_receipt").contains("150,00"), sale.toString());
        assertTrue(sale.getString("seller_receipt").contains("150,00"), sale.toString());

        JSONObject payment = new JSONObject().put("total_value", "20.00").put("payment_method_id", 4).put("installments", 1);
        JSONObject debit = last(Server.stream("POST", "private/integration-tef", payment));
        assertEquals("DEBIT", debit.getString("pay_method"));
        assertTrue(last(Server.stream("POST", "private/integration-tef", payment.put("total_value", "1500.00"))).isNull("unique_id"));

        String route = "private/integration-tef/" + debit.getString("unique_id");
        assertEquals(debit.getString("unique_id"), last(Server.stream("DELETE", route, debit)).getString("unique_id"));
        assertTrue(last(Server.stream("DELETE", route, debit)).isNull("unique_id"));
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
    void pixConfigKeepsTheLastKey() throws Exception {
        assertEquals(false, Server.call("GET", "private/pix-config", new JSONObject()).body().getBoolean("installed"));
        JSONObject key = new JSONObject().put("installed", true).put("key_type", "EMAIL").put("key_id", "loja@exemplo.com");
        assertEquals(200, Server.call("PUT", "private/pix-config", key).status());
        assertEquals(200, Server.call("PUT", "private/pix-config", key.put("key_type", "PHONE").put("key_id", "+5511999990000")).status());

        assertEquals("+5511999990000", new PixConfigDao().findConfig().getKeyId());
        JSONObject read = Server.call("GET", "private/pix-config", new JSONObject()).body();
        assertEquals("PHONE", read.getString("key_type"));
        assertNotNull(read.getString("created_at"));
    }
}
