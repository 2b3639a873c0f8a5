package server.kds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.config.model.User;
import core.data.mongo.KdsControlRepository;
import core.data.mongo.KdsRepository;
import core.data.mongo.UserDao;
import core.order2.KdsStation;
import core.order2.Order;
import support.Server;

/** The kitchen display: its stations and sessions, and the orders it moves through their statuses. */
class KdsRoutesTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
        // a station as the sync stores it, with no session yet
        new KdsControlRepository().saveControl((KdsStation) new KdsStation().fromJson2("{\"id\":\"kds-t1\",\"name\":\"COZINHA\","
                + "\"active\":true,\"expedition\":false,\"time_for_alert\":10,\"deleted_at\":null}"));
        new UserDao().save(new User().fromJson2("{\"userId\":\"kds-u1\",\"name\":\"Cozinheiro\",\"username\":\"cozinheiro\","
                + "\"password\":\"$2a$04$g2yIbh.wOQz1vcXMnFziHOAfj1McWf0zJXWoG55vvqVStqcNZOMGu\"}")); // "4321", "2y" in its salt
    }

    private static void saveOrder(String id, String code, String... products) {
        StringBuilder items = new StringBuilder();
        for (String product : products) {
            items.append(items.length() == 0 ? "" : ",").append("{\"id\":\"1\",\"name\":\"X-TUDO\",\"kds_id\":\"kds-t1\",")
                    .append("\"offline_sale_product_id\":\"").append(product).append("\",\"kds_status\":\"OPENED\",\"kds_history\":[]}");
        }
        new KdsRepository().saveOrder((Order) new Order().fromJson2("{\"unique_id\":\"" + id + "\",\"origin\":\"SALE\",\"code\":\"" + code
                + "\",\"status\":\"OPENED\",\"history\":[],\"combos\":[],\"products\":[" + items + "]}"));
    }

    private static Server.Reply put(String route, JSONObject data) throws Exception {
        return Server.call("PUT", route, data.put("app_id", 1).put("app_name", "KDS COZINHA"));
    }

    @Test
    void kdsMovesAnOrderForwardOnlyAndKeepsItsHistory() throws Exception {
        saveOrder("kds-o1", "5101", "kds-o1-p1");
        JSONObject listed = Server.call("GET", "private/kds", new JSONObject().put("filter", new JSONObject().put("search", "5101")))
                .body().getJSONArray("data").getJSONObject(0);
        assertEquals("kds-o1", listed.getString("unique_id"));

        Server.Reply started = put("private/kds/kds-o1", new JSONObject().put("status", "START"));
        assertEquals(200, started.status(), started.body().toString());
        assertEquals("START", started.body().getString("status"));
        Order stored = new KdsRepository().findById("kds-o1");
        assertEquals("START", stored.getStatus());
        assertEquals("KDS COZINHA", stored.getHistory().get(0).getAppName());
        assertEquals("START", Server.call("SHOW", "private/kds/kds-o1", new JSONObject()).body().getString("status"));

        assertEquals("Status atual.", put("private/kds/kds-o1", new JSONObject().put("status", "START")).body().getString("message"));
        Server.Reply back = put("private/kds/kds-o1", new JSONObject().put("status", "OPENED"));
        assertEquals(422, back.status());
        assertEquals("START", new KdsRepository().findById("kds-o1").getStatus());

        // a finished order goes to the job queue, which marks it sent (this store does not report its KDS to the cloud)
        assertEquals(200, put("private/kds/kds-o1", new JSONObject().put("status", "CONCLUDED")).status());
        // the queue runs the jobs of every test before it, one at a time
        for (int i = 0; i < 600 && new KdsRepository().findById("kds-o1").getIdWeb() == null; i++) {
            Thread.sleep(200);
        }
        assertEquals(0, new KdsRepository().findById("kds-o1").getIdWeb());
    }

    @Test
    void kdsProductMovesTheOrderOnceEveryItemReachedTheStatus() throws Exception {
        saveOrder("kds-o2", "5102", "kds-o2-p1", "kds-o2-p2");

        Server.Reply first = put("private/kds/product", new JSONObject().put("offline_sale_product_id", "kds-o2-p1").put("status", "DOING"));
        assertEquals("OPENED", first.body().getString("status"), first.body().toString());
        Order stored = new KdsRepository().findById("kds-o2");
        assertEquals("DOING", stored.getProducts().get(0).getKdsStatus());
        assertEquals("OPENED", stored.getStatus());

        Server.Reply second = put("private/kds/product", new JSONObject().put("offline_sale_product_id", "kds-o2-p2").put("status", "DOING"));
        assertEquals("DOING", second.body().getString("status"));
        assertEquals("DOING", new KdsRepository().findById("kds-o2").getStatus());
        assertEquals("Status atual.", put("private/kds/product",
                new JSONObject().put("offline_sale_product_id", "kds-o2-p2").put("status", "DOING")).body().getString("message"));
    }

    @Test
    void kdsStatusOpensOneSessionPerStationForAKnownUserAndClosesIt() throws Exception {
        assertEquals("COZINHA", Server.call("GET", "private/kds/control", new JSONObject()).body()
                .getJSONArray("data").getJSONObject(0).getString("name"));
        JSONObject login = new JSONObject().put("unique_id", "kds-s1").put("kds_id", "kds-t1").put("app_key", "kds-app-1")
                .put("app_id", 7).put("app_name", "KDS COZINHA").put("login", "cozinheiro").put("password", "0000");
        assertEquals(401, Server.call("POST", "private/kds-status", login).status());
        assertEquals(404, Server.call("POST", "private/kds-status", new JSONObject(login.toString()).put("kds_id", "kds-t9")).status());

        Server.Reply opened = Server.call("POST", "private/kds-status", login.put("password", "4321"));
        assertEquals(201, opened.status(), opened.body().toString());
        assertEquals("COZINHA", opened.body().getString("name"));
        assertEquals("Cozinheiro", opened.body().getString("user_name"));
        assertEquals("KDS já está aberto.", Server.call("POST", "private/kds-status", new JSONObject(login.toString())
                .put("unique_id", "kds-s2")).body().getString("message"));
        assertEquals("kds-s1", Server.call("SHOW", "private/kds-status/kds-app-1", new JSONObject()).body().getString("unique_id"));

        assertEquals(204, Server.call("PUT", "private/kds-status/kds-s1", new JSONObject()).status());
        assertNotNull(new KdsControlRepository().findStatusByUniqueId("kds-s1").getClosedAt());
        assertEquals("KDS já fechado.", Server.call("PUT", "private/kds-status/kds-s1", new JSONObject()).body().getString("message"));
    }
}
