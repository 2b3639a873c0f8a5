package server.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.data.mongo.CustomerServiceDao;
import core.data.mongo.KdsRepository;
import core.data.mongo.TableDao;
import core.data.repository.customer.CustomerRepository;
import core.order.Table;
import core.order2.Order;
import support.Server;

/**
 * The parts that reach the shop's other devices through the Realtime Database (the credentials and switches of the cloud
 * stand-in): smart TEF, smart menu, password panel, order mirror and the cloud's push commands.
 */
class RealtimeTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    // The smart POS terminal takes the operation pushed under its app, reports it started and answers it
    private static CompletableFuture<String> terminal(String app, JSONObject response) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String node = "smart-tef/transactions/" + app + "/" + Realtime.await("smart-tef/transactions/" + app).keys().next();
                Realtime.write("PATCH", node, new JSONObject().put("started_at", "2026-01-02 10:00:00").put("response", response));
                return node;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void smartTefCardSalesAreAnsweredByTheTerminal() throws Exception {
        for (String route : List.of("tef", "private/pos-tef")) {
            String app = "pos-" + System.nanoTime();
            JSONObject sale = new JSONObject().put("total_value", "10.00").put("payment_method_id", 3).put("instalments", 1)
                    .put("tef_app_id", app).put("company", "1");
            terminal(app, new JSONObject().put("error", false).put("message", "Transação aprovada").put("data", new JSONObject()
                    .put("auth_code", "123456").put("customer_receipt", "VIA CLIENTE").put("seller_receipt", "VIA LOJA")));
            Server.Reply approved = Server.socket(route, sale);
            assertEquals(201, approved.status(), approved.body().toString());
            assertEquals("123456", approved.body().getString("auth_code"));
            assertEquals("VIA CLIENTE", approved.body().getString("customer_receipt"));
            assertEquals("VIA LOJA", approved.body().getString("seller_receipt"));

            app = "pos-" + System.nanoTime();
            CompletableFuture<String> declined = terminal(app, new JSONObject().put("error", true).put("message", "Transação negada"));
            assertEquals(422, Server.socket(route, sale.put("tef_app_id", app)).status());
            assertNull(Realtime.await(declined.get(), false));
        }
    }

    @Test
    void smartMenuRequestOpensACustomerServiceAndIsAnswered() throws Exception {
        String cpf = "11144477735", request = "smr-" + System.nanoTime(), code = "SM" + System.nanoTime() % 100000;
        Realtime.write("PUT", "smart-menu/demo_1/c-" + request, new JSONObject().put("action", "new-customer")
                .put("timestamp", System.currentTimeMillis()).put("data", new JSONObject().put("cpf", cpf).put("name", "Joana Cardápio")));
        for (int i = 0; i < 100 && new CustomerRepository().findByDocument(cpf) == null; i++) {
            Thread.sleep(100);
        }
        JSONArray products = new JSONArray()
                .put(new JSONObject().put("id", "10").put("name", "Chopp").put("amount", 2).put("unitary_value", 10.0).put("total_value", 20.0))
                .put(new JSONObject().put("id", "11").put("name", "Batata").put("amount", 1).put("unitary_value", 15.0).put("total_value", 15.0));
        Realtime.write("PUT", "smart-menu/demo_1/r-" + request, new JSONObject().put("action", "new-request").put("timestamp", System.currentTimeMillis())
                .put("data", new JSONObject().put("unique_id", request).put("document", cpf).put("isCPF", true)
                        .put("customer_service_code", code).put("app_id", 101).put("app_type", "SMART-MENU").put("products", products)));

        JSONObject answer = Realtime.await("requests_smartmenu/demo_1/" + request);
        assertFalse(answer.getBoolean("error"), answer.toString());
        assertEquals("Pedido realizado com sucesso", answer.getString("message"));
        core.order.Order service = new CustomerServiceDao().findById(code);
        assertEquals(2, service.getRequests().get(0).getProducts().size());
        assertEquals(new CustomerRepository().findByDocument(cpf).getKey(), service.getCustomerId());
    }

    @Test
    void kdsOrderShowsOnThePasswordPanel() throws Exception {
        String id = "kds-" + System.nanoTime();
        new KdsRepository().saveOrder((Order) new Order().fromJson2(new JSONObject().put("unique_id", id).put("origin", "SALE")
                .put("origin_id", "sale-" + id).put("code", "5201").put("status", "OPENED").toString()));
        assertEquals(200, Server.call("PUT", "private/kds/" + id, new JSONObject().put("status", "START").put("app_id", 1)
                .put("app_name", "KDS COZINHA")).status());
        JSONObject shown = Realtime.await("password-panel/demo_1/kds/sale-" + id);
        assertEquals("5201", shown.getString("code"));
        assertEquals("START", shown.getString("status"));
    }

    @Test
    void tableServiceIsMirroredUnderTablesAndCommands() throws Exception {
        int table = (int) (System.nanoTime() % 1_000_000) + 2_000_000;
        new TableDao().saveTable(new Table().fromJson2(new JSONObject().put("id", table).put("name", "Mesa Espelho").put("name_order", "Mesa Espelho").put("codes", 0).toString()));
        String service = "cs-" + System.nanoTime();
        assertEquals(201, Server.call("POST", "private/customer-service", new JSONObject().put("unique_id", service).put("table_id", table)
                .put("user_id", 1).put("seller_id", 1).put("seller_name", "Operador").put("app_id", 101)).status());

        assertEquals("BUSY", Realtime.await("hash-loja-demo/tables/" + table).getString("status"));
        Realtime.await("hash-loja-demo/commands/server_101/with_table/table_" + table + "/" + service);
    }

    // The sync starts with the general settings, which it hands on to the password panel
    @Test
    void syncAppPushRunsASync() throws Exception {
        Realtime.write("DELETE", "password-panel/demo_1/configs", null);
        Realtime.await("password-panel/demo_1/configs", false);
        Realtime.write("PUT", "push-notification/demo_1/sync-" + System.nanoTime(), new JSONObject().put("action", "sync-app")
                .put("timestamp", System.currentTimeMillis()));
        assertTrue(Realtime.await("password-panel/demo_1/configs").getBoolean("flg_password_panel"));
    }

    @Test
    void syncCustomerPushFetchesTheCustomer() throws Exception {
        String customer = "cli-" + System.nanoTime();
        int id = (int) (System.nanoTime() % 1_000_000) + 9_000_000;
        Realtime.cloud("customer", new JSONObject().put("id", id).put("unique_id", customer).put("name", "Pedro Push"));
        Realtime.write("PUT", "push-notification/demo_1/" + customer, new JSONObject().put("action", "sync-customer")
                .put("timestamp", System.currentTimeMillis()).put("data", new JSONObject().put("id", String.valueOf(id))));
        for (int i = 0; i < 100 && new CustomerRepository().findById(customer) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("Pedro Push", new CustomerRepository().findById(customer).getName());
    }
}
