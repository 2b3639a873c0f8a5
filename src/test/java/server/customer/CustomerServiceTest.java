package server.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.config.model.User;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.SaleDao;
import core.data.mongo.TableDao;
import core.data.mongo.UserDao;
import core.order.Order;
import core.order.OrderSheet;
import core.order.Table;
import support.Server;

/** Tables and their customer services ("comandas") as the waiter apps open, fill, move, close and cancel them. */
class CustomerServiceTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    private static int table(String name, String status) {
        int id = (int) (System.nanoTime() % 1_000_000) + 1000;
        new TableDao().saveTable(new Table().fromJson2(new JSONObject().put("id", id).put("name", name).put("name_order", name).put("codes", 0).toString()));
        if (status != null) {
            new TableDao().getCollection().updateOne(com.mongodb.client.model.Filters.eq("_id", id), com.mongodb.client.model.Updates.set("status", status));
        }
        return id;
    }

    private static String open(Integer table, String code) throws Exception {
        String id = "cs-" + System.nanoTime();
        Server.Reply reply = Server.call("POST", "private/customer-service", service(id, table, code));
        assertEquals(201, reply.status(), reply.body().toString());
        return id;
    }

    private static JSONObject service(String id, Integer table, String code) {
        return new JSONObject().put("unique_id", id).put("table_id", table == null ? JSONObject.NULL : table).put("code", code)
                .put("user_id", 1).put("seller_id", 1).put("seller_name", "Operador").put("app_id", 101);
    }

    private static String order(String service, String item, double amount) throws Exception {
        String id = "req-" + System.nanoTime();
        Server.Reply reply = Server.call("POST", "private/customer-service/request", new JSONObject().put("unique_id", id)
                .put("customer_service_id", service).put("app_id", 101).put("user_id", 1).put("seller_id", 1).put("seller_name", "Operador")
                .put("products", new JSONArray().put(new JSONObject().put("id", "10").put("name", "Chopp").put("amount", amount)
                        .put("unitary_value", 10.0).put("total_value", 10.0 * amount).put("offline_sale_product_id", item))));
        assertEquals(201, reply.status(), reply.body().toString());
        return id;
    }

    private static Order stored(String service) {
        return new CustomerServiceDao().findUngroupedById(service);
    }

    private static double total(String service) {
        return new JSONObject(stored(service).toJson()).getDouble("total");
    }

    @Test
    void opensAServiceAtATableTakesAnOrderAndClosesItIntoASale() throws Exception {
        int table = table("Mesa A", null);
        String service = open(table, null);
        assertEquals("BUSY", new TableDao().findById(table).getStatus());
        assertEquals("Atendimento 1", stored(service).getCode());
        order(service, "item-1", 2);
        assertEquals("10", stored(service).getRequests().get(0).getProducts().get(0).getId());

        JSONObject found = Server.call("GET", "private/customer-service", new JSONObject().put("customer_service_id", service)).body().getJSONObject("data");
        assertEquals(1, found.getJSONArray("requests").length());
        JSONObject preview = Server.call("GET", "private/customer-service/close", new JSONObject().put("customer_service_ids", new JSONArray().put(service))).body();
        assertEquals(20, preview.getInt("total_value"));
        assertEquals("Mesa A - Atendimento 1", preview.getJSONArray("customer_service_names").getString(0));

        String sale = "sale-" + System.nanoTime();
        Server.Reply closed = Server.call("POST", "private/customer-service/close", new JSONObject().put("unique_id", sale).put("app_key", "app-1")
                .put("customer_service_ids", new JSONArray().put(service)).put("app_id", 101).put("seller_id", "1").put("user_id", "1")
                .put("number", 7).put("total_value", 20.0).put("sale_start", "2026-01-02 10:00:00").put("sale_end", "2026-01-02 10:05:00"));
        assertEquals(201, closed.status(), closed.body().toString());
        assertEquals(sale, closed.body().getJSONObject("data").getString("sale_id"));
        assertEquals(1, new SaleDao().findById(sale).getProducts().size());
        assertEquals(sale, stored(service).getSaleId());
        assertEquals("FREE", new TableDao().findById(table).getStatus());
        assertEquals(service, Cloud.uploaded("customer-service", "sale", sale).getString("unique_id"));
        assertEquals(sale, Cloud.uploaded("sale", "unique_id", sale).getString("unique_id"));
    }

    @Test
    void refusesServicesThatClashWithOpenOnes() throws Exception {
        int table = table("Mesa B", null);
        String code = "C" + System.nanoTime() % 100000;
        String service = open(table, code);
        assertEquals(422, Server.call("POST", "private/customer-service", service(service, table, code)).status());
        Server.Reply sameCode = Server.call("POST", "private/customer-service", service("cs-" + System.nanoTime(), table, code));
        assertEquals(700, sameCode.status());
        assertEquals(service, sameCode.body().getString("unique_id"));
        assertEquals(708, Server.call("POST", "private/customer-service", service("cs-" + System.nanoTime(), table("Mesa C", null), code)).status());
        assertEquals(701, Server.call("POST", "private/customer-service", service("cs-" + System.nanoTime(), table("Mesa D", "AWAITING_RELEASE"), null)).status());
        assertEquals(400, Server.call("POST", "private/customer-service", service("cs-" + System.nanoTime(), null, null)).status());
        assertEquals(404, Server.call("GET", "private/customer-service", new JSONObject().put("code", "nenhuma")).status());
    }

    @Test
    void cancelsAnItemThenTheServiceAndFreesTheTable() throws Exception {
        int table = table("Mesa E", null);
        String service = open(table, null);
        String request = order(service, "item-e", 3);
        Server.Reply item = Server.call("DELETE", "private/customer-service/request", new JSONObject().put("customer_service_id", service)
                .put("request_id", request).put("offline_sale_product_id", "item-e").put("amount", 1).put("seller_cancel_id", 1)
                .put("seller_cancel_name", "Operador").put("app_name", "Garçom"));
        assertEquals(200, item.status(), item.body().toString());
        OrderSheet sheet = stored(service).getRequests().get(0);
        assertEquals("2", sheet.getProducts().get(0).getAmountText().replace(".0", ""));
        assertEquals(2, sheet.getProducts().size());

        JSONObject cancel = new JSONObject().put("customer_service_id", service).put("seller_cancel_id", 1).put("justification_cancel", "Desistiu");
        assertEquals(204, Server.call("DELETE", "private/customer-service", cancel).status());
        assertTrue(stored(service).isCanceled());
        assertEquals("FREE", new TableDao().findById(table).getStatus());
        assertEquals("Desistiu", Cloud.uploaded("customer-service", "unique_id", service).getString("justification_cancel"));
        assertEquals(422, Server.call("DELETE", "private/customer-service", cancel).status());
    }

    @Test
    void movesAServiceToAnotherTableAndItsItemsToAnotherService() throws Exception {
        int from = table("Mesa F", null), to = table("Mesa G", null);
        String one = open(from, null), two = open(null, "C" + System.nanoTime() % 100000);
        String request = order(one, "item-f", 3);
        assertEquals(204, Server.call("POST", "private/customer-service/transfer", new JSONObject().put("customer_service_id", one)
                .put("table_id", to).put("seller_id", 1).put("seller_name", "Operador")).status());
        assertEquals("Mesa G", stored(one).getTableName());
        assertEquals("FREE", new TableDao().findById(from).getStatus());
        assertEquals(711, Server.call("POST", "private/customer-service/transfer", new JSONObject().put("customer_service_id", one)
                .put("table_id", to).put("seller_id", 1).put("seller_name", "Operador")).status());

        // one of the three items goes to the other service
        Server.Reply items = Server.call("POST", "private/customer-service/transfer-item", new JSONObject().put("customer_service_id", one)
                .put("customer_service_transfer_id", two).put("user_id", 1).put("seller_id", 1).put("seller_name", "Operador").put("app_id", 101)
                .put("app_name", "Garçom").put("transfer_items", new JSONArray().put(new JSONObject().put("request_id", request)
                        .put("offline_sale_product_id", "item-f").put("amount", 1))));
        assertEquals(201, items.status(), items.body().toString());
        assertEquals(10.0, total(two));
        assertEquals(20.0, total(one));

        // then the whole request
        assertEquals(201, Server.call("POST", "private/customer-service/transfer-request", new JSONObject().put("customer_service_id", one)
                .put("customer_service_transfer_id", two).put("request_id", request).put("seller_id", 1).put("seller_name", "Operador")).status());
        assertEquals(0.0, total(one));
        assertEquals(30.0, total(two));
        assertEquals(713, Server.call("POST", "private/customer-service/transfer-request", new JSONObject().put("customer_service_id", two)
                .put("customer_service_transfer_id", two).put("request_id", request).put("seller_id", 1).put("seller_name", "Operador")).status());
    }

    @Test
    void linksATabletToATableWhoseWaiterCallIsRead() throws Exception {
        int table = table("Mesa H", null);
        assertEquals(1, Server.call("GET", "private/table", new JSONObject().put("filter", new JSONObject().put("name", "Mesa H"))).body().getJSONArray("data").length());
        JSONObject wave = new JSONObject().put("unique_id", "w-" + System.nanoTime()).put("app_id", 555).put("table_id", table);
        assertEquals(707, Server.call("POST", "private/customer-service/wave", wave).status());
        assertEquals(200, Server.call("PUT", "private/table/link/" + table, new JSONObject().put("app_id", 555).put("app_name", "Tablet")).status());
        assertEquals(555, new TableDao().findById(table).getAppId());

        assertEquals(201, Server.call("POST", "private/customer-service/wave", wave).status());
        assertEquals(705, Server.call("POST", "private/customer-service/wave", new JSONObject(wave.toString()).put("unique_id", "w-" + System.nanoTime())).status());
        JSONObject read = new JSONObject().put("unique_id", wave.getString("unique_id")).put("app_read_id", 101).put("app_read_name", "Garçom")
                .put("seller_read_id", 1).put("seller_read_name", "Operador");
        assertEquals(200, Server.call("PUT", "private/customer-service/wave", read).status());
        assertEquals(409, Server.call("PUT", "private/customer-service/wave", read).status());
        assertEquals(706, Server.call("PUT", "private/customer-service/wave", read.put("app_read_id", 102)).status());

        assertEquals(204, Server.call("DELETE", "private/table/link/" + table, new JSONObject()).status());
        assertNull(new TableDao().findById(table).getAppId());
    }

    @Test
    void releasesOnlyATableAwaitingRelease() throws Exception {
        int table = table("Mesa I", "AWAITING_RELEASE");
        assertEquals(200, Server.call("PUT", "private/table/" + table, new JSONObject()).status());
        assertEquals("FREE", new TableDao().findById(table).getStatus());
        assertEquals(422, Server.call("PUT", "private/table/" + table, new JSONObject()).status());
        assertEquals(404, Server.call("PUT", "private/table/1", new JSONObject()).status());
    }

    @Test
    void signsAWaiterInAndRecordsOrderSheetChecks() throws Exception {
        String password = String.valueOf(System.nanoTime() % 100000);
        new UserDao().save(new User().fromJson2(new JSONObject().put("userId", "77").put("name", "Garçom").put("username", "garcom")
                .put("attendance_password", password).toString()));
        assertEquals("77", Server.call("POST", "private/customer-service/auth", new JSONObject().put("attendance_password", password)).body().getString("userId"));
        assertEquals("Senha inválida.", Server.call("POST", "private/customer-service/auth", new JSONObject().put("attendance_password", "0")).body().getString("message"));
        assertEquals(422, Server.call("POST", "private/customer-service/auth", new JSONObject()).status());

        String check = "chk-" + System.nanoTime();
        assertEquals(201, Server.call("POST", "private/order-sheet-check", new JSONObject().put("unique_id", check).put("app_id", 101)
                .put("app_name", "Garçom").put("status", "OK").put("customer_service_code", "12")).status());
        assertTrue(Server.call("GET", "private/order-sheet-check", new JSONObject()).body().getJSONArray("data").toString().contains(check));
        assertEquals(422, Server.call("POST", "private/order-sheet-check", new JSONObject().put("unique_id", "x")).status());
    }
}
