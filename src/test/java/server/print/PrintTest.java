package server.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mongodb.client.model.Updates;

import core.config.model.User;
import core.data.model.pos.PointOfSale;
import core.data.mongo.AppSessionDao;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.UserDao;
import support.Server;

/**
 * Printing through the server: print points at a network printer that this test plays on 127.0.0.1:9100 (the
 * port the server uses for network printers), receipts printed by their threads, the print log, the print server
 * route, reprints, discovery and settings; labels for stock supply at a label printer.
 */
class PrintTest {

    private static ServerSocket printer;
    /** One entry per connection to the printer: the bytes it got, ISO-8859-1. */
    private static final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        Server.start();
        printer = new ServerSocket(9100, 10, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!printer.isClosed()) {
                try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
                    printed.add(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
                } catch (Exception e) {
                    // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    @AfterAll
    static void stop() throws Exception {
        printer.close();
    }

    @BeforeEach
    void clear() {
        printed.clear();
    }

    static String printPoint(String id, String manufacturer, String ip) throws Exception {
        Server.Reply reply = Server.call("POST", "private/print-point", new JSONObject().put("unique_id", id).put("name", "Cozinha " + id)
                .put("manufacturer", manufacturer).put("command_type", "ZEBRA".equals(manufacturer) ? "ZPL" : "ESCPOS")
                .put("port", ip).put("communication_type", "ETHERNET"));
        assertEquals(201, reply.status(), reply.body().toString());
        return id;
    }

    static String nextPrint() throws InterruptedException {
        String bytes = printed.poll(20, TimeUnit.SECONDS);
        assertNotNull(bytes, "nothing reached the printer");
        return bytes;
    }

    static JSONObject logOf(String objectId) throws Exception {
        for (int i = 0; i < 50; i++) {
            JSONArray logs = Server.call("GET", "private/print-point/log", new JSONObject().put("per_page", 1000)).body().getJSONArray("data");
            for (int j = 0; j < logs.length(); j++) {
                JSONObject log = logs.getJSONObject(j).getJSONObject("properties");
                if (objectId.equals(log.optString("object_id")) && !"PENDING".equals(log.optString("status"))) {
                    return log;
                }
            }
            Thread.sleep(200);
        }
        return null;
    }

    @Test
    void saleOrderIsPrintedAtItsPrintPointAndLogged() throws Exception {
        String pp = printPoint("pp-print-1", "EPSON", "127.0.0.1");
        JSONObject stored = Server.call("GET", "private/print-point", new JSONObject().put("print_point_id", pp)).body();
        assertEquals("127.0.0.1", stored.getString("port"));
        assertEquals(200, Server.call("PUT", "private/print-point/" + pp, stored.put("name", "Cozinha quente")).status());
        assertEquals("Cozinha quente", Server.call("GET", "private/print-point", new JSONObject().put("print_point_id", pp)).body().getString("name"));

        JSONObject sale = new JSONObject().put("unique_id", "sale-print-1").put("number", 901).put("app_key", "pdv").put("app_id", 1)
                .put("total_value", "10.00").put("sale_start", "2026-01-10 10:00:00").put("sale_end", "2026-01-10 10:05:00")
                .put("products", new JSONArray().put(new JSONObject().put("id", "1").put("name", "X-Burger").put("amount", "1")
                        .put("unitary_value", "10.00").put("total_value", "10.00").put("printPoints", new JSONArray().put(pp))));
        assertEquals(201, Server.call("POST", "private/sale", sale).status());

        String bytes = nextPrint();
        assertTrue(bytes.startsWith("\u001b@"), "ESC @ starts the receipt");
        assertTrue(bytes.contains("X-BURGER"));
        assertTrue(bytes.contains("\u001dV"), "GS V cuts the paper");
        JSONObject log = logOf("sale-print-1");
        assertEquals("SUCCESS", log.getString("status"));
        assertEquals("SALE_ORDER", log.getString("type"));
    }

    @Test
    void printServerPrintsWhatAClientSendsAndTakesItsStatusBack() throws Exception {
        JSONObject device = new JSONObject().put("name", "Balcao").put("port", "127.0.0.1:9100").put("manufacturer", "EPSON")
                .put("communication_type", "ETHERNET").put("text", "<document>Via do servidor de impressao</document>");
        assertEquals(201, Server.call("POST", "execute-print", new JSONObject().put("data", device)).status());
        assertTrue(nextPrint().contains("Via do servidor de impressao"));
        assertEquals(400, Server.call("POST", "execute-print", new JSONObject()).status());

        // the print server's callback sets the status of the origin's log entry
        String pp = printPoint("pp-print-2", "EPSON", "127.0.0.1");
        reprintTestPage(pp);
        nextPrint();
        logOf(pp);
        String id = logId(pp);
        JSONObject status = new JSONObject().put("error", true).put("message", "Sem papel").put("params", new JSONObject().put("id", id));
        assertEquals(204, Server.call("PUT", "execute-print", new JSONObject().put("data", status)).status());
        assertEquals("ERROR", logOf(pp).getString("status"));
        assertEquals("Sem papel", logOf(pp).getString("log"));
        status.getJSONObject("params").put("id", "no-such-log");
        assertEquals(400, Server.call("PUT", "execute-print", new JSONObject().put("data", status)).status());
    }

    static String logId(String objectId) throws Exception {
        JSONArray logs = Server.call("GET", "private/print-point/log", new JSONObject().put("per_page", 1000)).body().getJSONArray("data");
        for (int j = 0; j < logs.length(); j++) {
            if (objectId.equals(logs.getJSONObject(j).getJSONObject("properties").optString("object_id"))) {
                return logs.getJSONObject(j).getString("id");
            }
        }
        return null;
    }

    static Server.Reply reprintTestPage(String pp) throws Exception {
        return Server.call("GET", "private/reprint", new JSONObject().put("reprint", "test").put("id", pp).put("app_name", "PDV 1"));
    }

    @Test
    void reprintPrintsTheTestPageOfAPrintPoint() throws Exception {
        String pp = printPoint("pp-print-3", "EPSON", "127.0.0.1");
        Server.Reply reply = reprintTestPage(pp);
        assertEquals(200, reply.status(), reply.body().toString());
        String bytes = nextPrint();
        assertTrue(bytes.contains("\u001dV"));
        assertEquals("SUCCESS", logOf(pp).getString("status"));

        assertEquals(404, reprintTestPage("pp-print-none").status());
        assertEquals(422, Server.call("GET", "private/reprint", new JSONObject().put("reprint", "test").put("id", pp)).status());
    }

    @Test
    void networkPrintersOutsideThisNetworkAreSkippedAndAFailedPrintIsLogged() throws Exception {
        // 203.0.113.0/24 is no network of this host: nothing is printed nor logged
        String far = printPoint("pp-print-4", "EPSON", "203.0.113.7");
        assertEquals(200, reprintTestPage(far).status());
        // 127.0.0.2 is this host, with no printer listening: the log keeps the error
        String down = printPoint("pp-print-5", "EPSON", "127.0.0.2");
        assertEquals(200, reprintTestPage(down).status());
        JSONObject log = logOf(down);
        assertEquals("ERROR", log.getString("status"));
        assertNull(logOf(far));
        assertNull(printed.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void printSettingsAreStoredAndChecked() throws Exception {
        JSONObject config = new JSONObject().put("command_spacing", 10).put("order_font_size", "LARGE");
        assertEquals(204, Server.call("PUT", "private/print-config", config).status());
        JSONObject stored = Server.call("GET", "private/print-config", new JSONObject()).body().getJSONObject("data").getJSONObject("properties");
        assertEquals("LARGE", stored.getString("order_font_size"));
        assertEquals(10, stored.getInt("command_spacing"));
        assertEquals(400, Server.call("PUT", "private/print-config", config.put("order_font_size", "HUGE")).status());
        assertEquals(400, Server.call("PUT", "private/print-config", config.put("order_font_size", "NORMAL").put("command_spacing", 101)).status());
        Server.call("PUT", "private/print-config", config.put("command_spacing", 0));
    }

    @Test
    void printerOptionsAndDiscovery() throws Exception {
        JSONObject options = Server.call("GET", "private/print-point-config", new JSONObject()).body();
        assertTrue(options.getJSONArray("communication_types").toString().contains("ETHERNET"));
        String manufacturers = options.getJSONArray("manufacturers").toString();
        assertTrue(manufacturers.contains("\"EPSON\"") && manufacturers.contains("ESCPOS"));
        assertFalse(manufacturers.contains("TOLEDO"), "scales are listed apart");
        String scales = Server.call("GET", "private/print-point-config", new JSONObject().put("balance", true)).body().toString();
        assertTrue(scales.contains("TOLEDO") && !scales.contains("\"EPSON\""));

        Server.Reply found = Server.call("GET", "private/printer-discovery", new JSONObject());
        assertEquals(200, found.status());
        assertNotNull(found.body().getJSONArray("data"));
        assertEquals(200, Server.call("GET", "printer-discovery-execute", new JSONObject()).status());
        JSONObject point = new JSONObject().put("name", "Caixa").put("port", "127.0.0.1").put("manufacturer", "EPSON")
                .put("communication_type", "ETHERNET").put("command_type", "ESCPOS");
        JSONObject applied = Server.call("POST", "private/printer-discovery", point).body().getJSONObject("properties");
        assertEquals("127.0.0.1", applied.getString("port"));
        assertEquals("ETHERNET", applied.getString("communication_type"));
    }
    /** A point of sale printing at the print point, with an operator, saved as the sync saves them, and a session the POS app opens on it: its id and the operator's. */
    static String[] openPos(String pp) throws Exception {
        String id = String.valueOf(System.nanoTime() % 1_000_000_000);
        PointOfSale pos = new PointOfSale();
        pos.setId(id);
        pos.setName("Caixa " + id);
        pos.setValue("0");
        pos.setPrintPointId(pp);
        new PointOfSaleRepository().savePointOfSale(pos);
        User user = new User();
        user.setUserId(id);
        user.setUsername("caixa" + id);
        user.setName("Caixa " + id);
        user.setPdvPassword("1234");
        new UserDao().save(user);
        Server.Reply open = Server.call("POST", "private/pos", new JSONObject().put("app_key", "app" + id).put("pos_id", id)
                .put("login", "caixa" + id).put("password", "1234").put("app_id", 101));
        assertEquals(201, open.status(), open.body().toString());
        return new String[] {open.body().getJSONObject("data").getString("id"), id};
    }

    /** A sale of ten in cash, in two installments, as the POS app sends it. */
    static JSONObject sale(String session, String id, boolean coupon) {
        return new JSONObject().put("unique_id", id).put("app_key", "pdv").put("app_id", 101).put("pos_status_id", session)
                .put("total_value", 10.0).put("sale_start", "2026-01-10 10:00:00").put("sale_end", "2026-01-10 10:05:00").put("customer_service_ids", new JSONArray())
                .put("products", new JSONArray().put(new JSONObject().put("id", "501").put("code", "501").put("name", "Chopp Pilsen").put("amount", "1")
                        .put("unitary_value", 10.0).put("total_value", 10.0).put("flg_consumption_coupon", coupon)))
                .put("payments", new JSONArray().put(new JSONObject().put("unique_id", id + "-p").put("payment_method_id", 1).put("value", 10.0)
                        .put("installments", new JSONArray().put(new JSONObject().put("value", "5.0")).put(new JSONObject().put("value", "5.0")))));
    }

    @Test
    void aSaleReceiptIsReprintedAndClosingThePosPrintsItsTotals() throws Exception {
        String[] session = openPos(printPoint("pp-print-6", "EPSON", "127.0.0.1"));
        assertEquals(201, Server.call("POST", "private/sale", sale(session[0], "sale-print-6", false)).status());
        Server.Reply reprint = Server.call("GET", "private/reprint", new JSONObject().put("reprint", "management_report").put("id", "sale-print-6").put("app_name", "PDV 1"));
        assertEquals(200, reprint.status(), reprint.body().toString());
        String receipt = nextPrint();
        assertTrue(receipt.contains("RELATORIO GERENCIAL") && receipt.contains("Chopp Pilsen") && receipt.contains("Reimpressao"), receipt);

        Server.Reply closed = Server.call("POST", "private/pos-close", new JSONObject().put("pos_status_id", session[0]).put("user_id", session[1])
                .put("close_value_declared", "10").put("close_value_declared_cred_card", "0").put("close_value_declared_debit_card", "0")
                .put("close_value_declared_voucher", "0").put("close_value_declared_others", "0"));
        assertEquals(200, closed.status(), closed.body().toString());
        String slip = nextPrint();
        assertTrue(slip.contains("FECHAMENTO DE CAIXA"), slip);
        assertTrue(Pattern.compile("Valor de venda \\(Dinheiro\\): +R\\$10,00").matcher(slip).find(), slip);
        assertTrue(Pattern.compile("Total de vendas: +1").matcher(slip).find(), slip);
        assertTrue(Pattern.compile("Dinheiro +R\\$10,00 +R\\$10,00").matcher(slip).find(), slip);
    }

    @Test
    void aDiscountedSaleReceiptShowsItsItemsSubTotal() throws Exception {
        String session = openPos(printPoint("pp-print-8", "EPSON", "127.0.0.1"))[0];
        JSONObject sale = sale(session, "sale-print-8", false).put("discount", 2.0);
        sale.getJSONArray("products").getJSONObject(0).put("amount", "3").put("unitary_value", 4.0).put("total_value", 12.0);
        assertEquals(201, Server.call("POST", "private/sale", sale).status());
        assertEquals(200, Server.call("GET", "private/reprint", new JSONObject().put("reprint", "management_report").put("id", "sale-print-8")
                .put("app_name", "PDV 1")).status());
        String receipt = nextPrint();
        assertTrue(Pattern.compile("Sub-total R\\$ +12,00").matcher(receipt).find(), receipt);
    }

    @Test
    void aSalePrintsAndAnswersItsConsumptionTicketAndListsItsInstallments() throws Exception {
        String session = openPos(printPoint("pp-print-7", "EPSON", "127.0.0.1"))[0];
        new AppSessionDao().getCollection().updateMany(new org.bson.Document(), Updates.set("generalSetting.company.config.flg_consumption_coupon", true));
        JSONObject reply;
        try {
            reply = Server.call("POST", "private/sale", sale(session, "sale-print-7", true)).body();
        } finally {
            new AppSessionDao().getCollection().updateMany(new org.bson.Document(), Updates.unset("generalSetting.company.config.flg_consumption_coupon"));
        }
        JSONObject ticket = reply.getJSONObject("data").getJSONArray("consumption_coupon").getJSONObject(0);
        assertEquals("Chopp Pilsen", ticket.getJSONObject("product_details").getString("name"));
        assertTrue(nextPrint().contains("Chopp Pilsen"));
        assertEquals(200, Server.call("GET", "private/reprint", new JSONObject().put("reprint", "consumption_coupon").put("id", "sale-print-7").put("app_name", "PDV 1")).status());
        assertTrue(nextPrint().contains("Reimpressao"));

        JSONObject listed = Server.call("GET", "private/sale", new JSONObject().put("filter", new JSONObject().put("pos_status_id", session))).body()
                .getJSONArray("data").getJSONObject(0);
        JSONArray installments = listed.getJSONObject("relationships").getJSONObject("payments").getJSONArray("data").getJSONObject(0)
                .getJSONObject("relationships").getJSONObject("sale-payment-installments").getJSONArray("data");
        assertEquals(5.0, installments.getJSONObject(1).getJSONObject("properties").getDouble("value"));
    }

    @Test
    void stockSupplyPrintsOneLabelPerUnitAtTheLabelPrinter() throws Exception {
        String pp = printPoint("pp-label-1", "ZEBRA", "127.0.0.1");
        JSONObject supply = new JSONObject().put("id", "supply-1").put("app_id", 1).put("app_name", "PDV").put("user_id", 5)
                .put("user_name", "Ana").put("started_at", "2026-01-10 10:00:00").put("validity_at", "2026-01-13 10:00:00")
                .put("print_point_id", pp).put("products", new JSONArray().put(new JSONObject().put("id", "9001").put("code", "9001")
                        .put("name", "Suco de Laranja").put("amount", "2").put("unitary_value", "8.50").put("total_value", "17.00")
                        .put("print_label", true)));
        Server.Reply reply = Server.call("POST", "private/stock-supply", supply);
        assertEquals(201, reply.status(), reply.body().toString());
        for (int i = 0; i < 2; i++) {
            // the label's image (LabelTemplate, 320 x 480 dots) as a ZPL graphic field, with its dark dots set
            Matcher label = Pattern.compile("\\^XA\n\\^LL480\n\\^FO0,8\n\\^GFA,19200,19200,40,([0-9A-F]{38400})\n\\^FS\n\\^PQ1,1,1,N\n\\^XZ")
                    .matcher(nextPrint().trim());
            assertTrue(label.matches());
            assertTrue(label.group(1).chars().filter(c -> c != '0').count() > 500, "a blank label");
        }
        assertTrue(Server.call("GET", "private/stock-supply", new JSONObject()).body().toString().contains("supply-1"));
    }

    @Test
    void labelLayoutsAndTheirOptions() throws Exception {
        JSONObject label = new JSONObject().put("key", "label-1").put("name", "Gondola").put("type", "BPLB").put("width", "40")
                .put("height", "60").put("columns_per_row", "1");
        assertEquals(201, Server.call("POST", "private/label", label).status());
        assertEquals(200, Server.call("PUT", "private/label/label-1", label.put("name", "Gondola larga").put("columns_per_row", "2")).status());
        assertTrue(Server.call("GET", "private/label", new JSONObject()).body().toString().contains("\"name\":\"Gondola larga\""));
        JSONObject options = Server.call("GET", "private/label-config", new JSONObject()).body();
        assertTrue(options.getJSONArray("types").toString().contains("BPLB"));
        assertTrue(options.getJSONArray("infos").toString().contains("PRODUCT_NAME"));
    }
}
