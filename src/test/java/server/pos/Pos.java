package server.pos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import core.config.model.User;
import core.data.model.pos.PointOfSale;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.UserDao;
import support.Server;

/** A point of sale and an operator of its own, saved through the project's DAOs, and a cash session opened on it. */
public final class Pos {

    static final String PASSWORD = "4321";
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() / 1000 % 100_000 * 1000);

    final String posId = UUID.randomUUID().toString();
    final String userId = String.valueOf(IDS.incrementAndGet());
    final String appKey = UUID.randomUUID().toString();
    final String login = "op" + userId;
    public String posStatusId;

    public Pos(String cash) {
        this(cash, null);
    }

    Pos(String cash, String printPointId) {
        PointOfSale pos = new PointOfSale();
        pos.setId(posId);
        pos.setName("Caixa " + posId);
        pos.setValue(cash);
        pos.setPrintPointId(printPointId);
        new PointOfSaleRepository().savePointOfSale(pos);
        User user = new User();
        user.setUserId(userId);
        user.setUsername(login);
        user.setName("Operador " + userId);
        user.setPdvPassword(PASSWORD);
        new UserDao().save(user);
    }

    JSONObject credentials() {
        return new JSONObject().put("app_key", appKey).put("pos_id", posId).put("login", login)
                .put("password", PASSWORD).put("app_id", 101);
    }

    /** Opens a cash session on the point of sale, as the POS app does. */
    public Pos open() throws Exception {
        Server.Reply reply = Server.call("POST", "private/pos", credentials());
        assertEquals(201, reply.status(), reply.body().toString());
        posStatusId = reply.body().getJSONObject("data").getString("id");
        return this;
    }

    /** The session's id in the cloud, once the job queue has uploaded the session. */
    String cloudId() throws Exception {
        for (int i = 0; i < 1500; i++) {
            String cloudId = new PointOfSaleRepository().findPosStatus(posStatusId).getIdWeb();
            if (cloudId != null) {
                return cloudId;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("sessão sem id da nuvem");
    }

    /** A sale of one product as the POS app sends it, paid with the given method (1 cash, 3 credit card). */
    JSONObject sale(double value, int paymentMethod) {
        String now = "2026-01-10 10:00:00";
        return new JSONObject().put("unique_id", UUID.randomUUID().toString()).put("app_key", appKey).put("app_id", 101)
                .put("pos_status_id", posStatusId).put("user_id", userId).put("total_value", value)
                .put("sale_start", now).put("sale_end", now).put("customer_service_ids", new JSONArray())
                .put("products", new JSONArray().put(new JSONObject().put("id", "1").put("name", "Pão de queijo")
                        .put("code", UUID.randomUUID().toString().substring(0, 8)).put("amount", "1").put("unitary_value", value).put("total_value", value)))
                .put("payments", new JSONArray().put(new JSONObject().put("unique_id", UUID.randomUUID().toString())
                        .put("payment_method_id", paymentMethod).put("value", value)
                        .put("installments", new JSONArray().put(new JSONObject().put("value", String.valueOf(value))))));
    }

    /** Closes the session declaring the cash and card totals, as the POS app does. */
    Server.Reply close(String cash, String card) throws Exception {
        return Server.call("POST", "private/pos-close", new JSONObject().put("pos_status_id", posStatusId)
                .put("user_id", userId).put("close_value_declared", cash).put("close_value_declared_cred_card", card)
                .put("close_value_declared_debit_card", "0").put("close_value_declared_voucher", "0").put("close_value_declared_others", "0"));
    }

    /** The record the job queue uploaded to the cloud under a route whose field has the value, waiting for the queue. */
    static JSONObject uploaded(String route, String field, String value) throws Exception {
        return uploaded(record -> value.equals(String.valueOf(record.opt(field))), route);
    }

    /** The first record that the job queue uploaded under one of the routes and that matches, waiting for the queue. */
    static JSONObject uploaded(Predicate<JSONObject> match, String... routes) throws Exception {
        for (int i = 0; i < 1500; i++) {
            for (String route : routes) {
                JSONArray records = Server.cloud(route);
                for (int j = 0; j < records.length(); j++) {
                    if (match.test(records.getJSONObject(j))) {
                        return records.getJSONObject(j);
                    }
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("nada enviado a " + String.join(", ", routes));
    }
}
