package server.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpServer;

import core.data.mongo.ProductDao;
import core.invoice.model.Product;
import opendelivery.OpenDeliveryStandIn;
import server.pos.Pos;
import support.Server;

/**
 * Delivery platforms: an Open Delivery platform (its stand-in) set in the terminal's integrations with its URL; the
 * server polls its events into delivery sales and posts status changes back. By name: the rejection's upload is queued
 * before the cancellation's.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class DeliveryTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static HttpServer platform;
    private static String url;
    private static final String PRODUCT = String.valueOf(900000 + new Random().nextInt(99999));

    @BeforeAll
    static void start() throws Exception {
        Server.start();
        platform = OpenDeliveryStandIn.start(0);
        url = "http://localhost:" + platform.getAddress().getPort() + OpenDeliveryStandIn.BASE;
        Settings.push("company.integrations", new JSONObject().put("key", "pede_pronto").put("type", "OPEN_DELIVERY")
                .put("configs", new JSONObject().put("name", "PedePronto").put("url", url).put("auto_accept_order", true)));
        Settings.set("setting.sale_number", new JSONObject().put("flg_diff_sale_number", true).put("flg_random_sale_number", false));
        new ProductDao().save((Product) new Product().fromJson2(new JSONObject().put("id", PRODUCT).put("name", "Pizza Calabresa")
                .put("price", "30.00").toString()));
    }

    @AfterAll
    static void stop() throws Exception {
        Settings.pull("company.integrations", "pede_pronto");
        // back to the synced sample settings (stubs/cloud/data/general-settings.json)
        Settings.set("setting.sale_number", new JSONObject().put("flg_diff_sale_number", false).put("flg_random_sale_number", false));
        platform.stop(0);
    }

    @Test
    void placedOrderBecomesAcceptedDeliverySaleAndStatusGoesBack() throws Exception {
        String id = place("Pizza Calabresa", "prod-" + PRODUCT);
        JSONObject sale = poll(id);
        assertEquals("CONFIRMED", sale.getString("source_status"));
        assertEquals(67.0, sale.getDouble("total_value"), "com a taxa de entrega dada só no total");
        assertEquals(7.0, sale.getDouble("delivery_tax"));
        assertEquals("Maria Souza", sale.getJSONObject("customer").getString("name"));
        assertEquals("CONFIRMED", platform("GET", "orders/" + id, null).getString("lastEvent"));
        assertEquals(0, new JSONArray(platformText("GET", "events:polling")).length(), "events acknowledged");

        Server.Reply reply = Server.call("PUT", "private/sale", new JSONObject().put("sale_id", "PEDE_PRONTO" + id)
                .put("source_status", "READY_FOR_PICKUP"));
        assertEquals(204, reply.status(), reply.body().toString());
        assertEquals("READY_FOR_PICKUP", platform("GET", "orders/" + id, null).getString("lastEvent"));

        // the platform cancels it: the next poll cancels the sale
        platform("POST", "events", new JSONObject().put("orderId", id).put("eventType", "CANCELLED"));
        assertEquals(200, Server.call("GET", "private/delivery-integration", new JSONObject().put("source", "pede_pronto")).status());
        assertEquals("CANCELLED", Server.call("SHOW", "private/delivery/PEDE_PRONTO" + id, new JSONObject()).body()
                .getString("source_status"));

    }

    @Test
    void withATapPlatformSetADeliverySaleIsCancelledLocallyAndOnThePlatform() throws Exception {
        String id = place("Pizza Calabresa", "prod-" + PRODUCT);
        poll(id);
        // a tap platform is set too: the sale isn't one of its sales
        Settings.set("tap_settings", new JSONObject().put("source", "BEERPASS").put("url", "http://localhost:8096/").put("token", "t"));
        try {
            Server.Reply reply = Server.call("DELETE", "private/sale", new JSONObject().put("sale_id", "PEDE_PRONTO" + id)
                    .put("pos_status_id", new Pos("0").open().posStatusId).put("justification", "Cliente desistiu")
                    .put("source_status", "CANCELLED"));
            assertEquals(204, reply.status(), reply.body().toString());
        } finally {
            Settings.set("tap_settings", null);
        }
        assertEquals("CANCELLATION_REQUESTED", platform("GET", "orders/" + id, null).getString("lastEvent"));
        assertEquals("3", Server.call("SHOW", "private/delivery/PEDE_PRONTO" + id, new JSONObject()).body().getString("status_id"));
    }

    @Test
    void orderWithUnknownItemWaitsForConciliation() throws Exception {
        String id = place("Esfiha", "prod-desconhecido");
        JSONObject sale = poll(id);
        assertTrue(sale.getBoolean("is_invalid"));
        assertEquals("CREATED", platform("GET", "orders/" + id, null).getString("lastEvent"), "not accepted while invalid");
        assertEquals(409, Server.call("PUT", "private/sale", new JSONObject().put("sale_id", "PEDE_PRONTO" + id)
                .put("source_status", "CONFIRMED")).status());

        JSONObject product = new JSONObject(new ProductDao().findById(PRODUCT).toJson4()).put("amount", 2)
                .put("unitary_value", 30).put("total_value", 60);
        Server.Reply wrong = Server.call("PUT", "private/delivery-conciliation/PEDE_PRONTO" + id,
                new JSONObject().put("products", new JSONArray().put(product).put(product)).put("combos", new JSONArray()));
        assertEquals("É necessário conciliar todos os produtos inválidos.", wrong.body().optString("message"), wrong.body().toString());
        Server.Reply done = Server.call("PUT", "private/delivery-conciliation/PEDE_PRONTO" + id,
                new JSONObject().put("products", new JSONArray().put(product)).put("combos", new JSONArray()));
        assertEquals(204, done.status(), done.body().toString());
        assertFalse(Server.call("SHOW", "private/delivery/PEDE_PRONTO" + id, new JSONObject()).body().getBoolean("is_invalid"));
    }

    @Test
    void deliveryTakenByTheAppIsNumberedAndChangedWhileOpen() throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject sale = new JSONObject().put("unique_id", id).put("app_key", "token-loja-demo").put("status_id", "1")
                .put("sale_start", "2026-12-10 12:00:00").put("sale_end", "2026-12-10 12:00:00").put("total_value", 30)
                .put("flg_delivery", true).put("delivery_end_after", true).put("products", new JSONArray().put(new JSONObject()
                        .put("id", PRODUCT).put("name", "Pizza Calabresa").put("amount", 1).put("unitary_value", 30).put("total_value", 30)));
        assertEquals(201, Server.call("POST", "private/delivery", sale).status());
        assertTrue(Server.call("SHOW", "private/delivery/" + id, new JSONObject()).body().getInt("number") > 0);
        assertEquals("Tentativa de duplicação. Confira seu histórico.", Server.call("POST", "private/delivery", sale).body().getString("message"));

        assertEquals(204, Server.call("PUT", "private/delivery/" + id, sale.put("observation", "Sem cebola")).status());
        assertEquals("Sem cebola", Server.call("SHOW", "private/delivery/" + id, new JSONObject()).body().getString("observation"));
    }

    @Test
    void incompleteOrderIsRejectedOnThePlatformAndLoggedToTheCloud() throws Exception {
        String id = place("Pizza Calabresa", "prod-" + PRODUCT, false);
        for (int i = 0; i < 20 && "CREATED".equals(platform("GET", "orders/" + id, null).getString("lastEvent")); i++) {
            Server.call("GET", "private/delivery-integration", new JSONObject().put("source", "pede_pronto"));
        }
        assertEquals("CANCELLATION_REQUESTED", platform("GET", "orders/" + id, null).getString("lastEvent"));
        assertEquals(404, Server.call("SHOW", "private/delivery/PEDE_PRONTO" + id, new JSONObject()).status());
        // the rejection goes to the cloud through the job queue, after any job queued before it
        for (int i = 0; i < 240 && !Server.cloud("canceled-sales").toString().contains("PEDE_PRONTO" + id); i++) {
            Thread.sleep(500);
        }
        assertTrue(Server.cloud("canceled-sales").toString().contains("Pedido sem informação. [CUSTOMER]"));
    }

    @Test
    void storeStatusAndUnknownIntegration() throws Exception {
        Server.Reply status = Server.call("GET", "private/delivery-integration", new JSONObject().put("source", "pede_pronto"));
        assertEquals("AUTH", status.body().getJSONObject("data").getString("integration_status"));
        assertEquals(409, Server.call("PUT", "private/delivery-integration", new JSONObject().put("source", "pede_pronto")
                .put("status", "OFFLINE")).status());
        assertEquals(409, Server.call("GET", "private/delivery-integration", new JSONObject().put("source", "nenhuma")).status());
        assertEquals(422, Server.call("GET", "private/delivery-integration", new JSONObject()).status());
    }

    @Test
    void sequentialNumberingReplacesThePlatformNumber() throws Exception {
        Server.Reply put = Server.call("PUT", "private/delivery-config", new JSONObject().put("enable_sequential_order_number", true));
        try {
            assertEquals(200, put.status(), put.body().toString());
            assertTrue(Server.call("GET", "private/delivery-config", new JSONObject()).body().getBoolean("enable_sequential_order_number"));
            JSONObject sale = poll(place("Pizza Calabresa", "prod-" + PRODUCT));
            assertEquals("1001", sale.getString("source_code"));
            assertTrue(sale.getInt("number") != 1001, sale.toString());
        } finally {
            Server.call("PUT", "private/delivery-config", new JSONObject().put("enable_sequential_order_number", false));
        }
    }

    @Test
    void logisticsNeedAnIntegration() throws Exception {
        String id = place("Pizza Calabresa", "prod-" + PRODUCT);
        poll(id);
        Server.Reply reply = Server.call("SHOW", "private/logistic-integration/PEDE_PRONTO" + id, new JSONObject());
        assertEquals("Pedido sem integração logística.", reply.body().optString("message"), reply.body().toString());
        assertEquals(404, Server.call("SHOW", "private/logistic-integration/nenhum", new JSONObject()).status());
    }

    // An order placed on the platform (without customer: incomplete), 2 x R$ 30,00 and a R$ 7,00 fee given only in the total,
    // paid online, to take away
    private static String place(String item, String code) throws Exception {
        return place(item, code, true);
    }

    private static String place(String item, String code, boolean withCustomer) throws Exception {
        String id = UUID.randomUUID().toString();
        platform("POST", "orders", new JSONObject().put("id", id).put("type", "TAKEOUT").put("displayId", "1001")
                .put("createdAt", "2026-12-10T12:00:00Z").put("orderTiming", "INSTANT")
                .put("merchant", new JSONObject().put("id", "loja-demo"))
                .put("customer", withCustomer ? new JSONObject().put("id", "c-1").put("name", "Maria Souza")
                        .put("phone", new JSONObject().put("number", "11987654321")) : null)
                .put("items", new JSONArray().put(new JSONObject().put("name", item).put("externalCode", code).put("quantity", 2)
                        .put("unitPrice", new JSONObject().put("value", 30.0)).put("totalPrice", new JSONObject().put("value", 60.0))))
                .put("total", new JSONObject().put("itemsPrice", new JSONObject().put("value", 60.0)).put("otherFees", new JSONObject().put("value", 7.0))
                        .put("discount", new JSONObject().put("value", 0)).put("orderAmount", new JSONObject().put("value", 67.0)))
                .put("payments", new JSONObject().put("methods", new JSONArray().put(new JSONObject().put("type", "PREPAID")
                        .put("method", "CREDIT").put("value", 67.0)))));
        return id;
    }

    // The delivery sale of an order, once the server has polled it (asking the store status polls at once)
    private static JSONObject poll(String id) throws Exception {
        for (int i = 0; i < 40; i++) {
            Server.call("GET", "private/delivery-integration", new JSONObject().put("source", "pede_pronto"));
            Server.Reply reply = Server.call("SHOW", "private/delivery/PEDE_PRONTO" + id, new JSONObject());
            if (reply.status() == 200) {
                return reply.body();
            }
            Thread.sleep(500);
        }
        throw new AssertionError("pedido " + id + " não importado");
    }

    private static JSONObject platform(String method, String path, JSONObject body) throws Exception {
        return new JSONObject(send(method, path, body));
    }

    private static String platformText(String method, String path) throws Exception {
        return send(method, path, null);
    }

    private static String send(String method, String path, JSONObject body) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(url + path))
                .header("Authorization", "Bearer teste").header("x-polling-merchants", "loja-demo")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
                .build(), HttpResponse.BodyHandlers.ofString());
        return response.body();
    }
}
