package server.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.data.model.customer.Customer;
import core.data.model.customer.CustomerCredit;
import core.data.model.pos.PointOfSale;
import core.data.mongo.CouponRepository;
import core.data.mongo.CustomerCreditRepository;
import core.data.mongo.JobRepository;
import core.data.mongo.PointOfSaleRepository;
import core.data.repository.customer.CustomerRepository;
import core.invoice.model.ConsumptionCoupon;
import support.Server;

/** Customer credit moved at the cash register and its history, and consumption coupons ("fichas") used at the counter. */
class CreditTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    // A cash register of its own holding one session; cloudId is the session's id in the cloud ("posStatusIdWeb")
    private static String register(String cloudId, String closedAt) {
        String pos = "pos-" + System.nanoTime();
        String session = "caixa-" + System.nanoTime();
        new PointOfSaleRepository().savePointOfSale(new PointOfSale().fromJson2(new JSONObject().put("pointOfSaleId", pos).put("name", "Caixa crédito")
                .put("posStatus", new JSONArray().put(new JSONObject().put("unique_id", session).put("pos_id", pos).put("user_id", "1")
                        .put("posStatusIdWeb", cloudId).put("close_datetime", closedAt))).toString()));
        return session;
    }

    private static JSONObject credit(String session) {
        return new JSONObject().put("unique_id", "cred-" + System.nanoTime()).put("customer_id", "cli-1").put("pos_status_id", session)
                .put("type", "ADD").put("value", 50.0).put("description", "Depósito");
    }

    @Test
    void movesCreditOnlyOnAnOpenRegisterKnownToTheCloud() throws Exception {
        assertEquals("pos status not found", Server.call("POST", "private/customer-credit", credit("nenhum")).body().getString("message"));
        assertEquals("Esse PDV já está fechado.",
                Server.call("POST", "private/customer-credit", credit(register("78", "2024-01-01 10:00:00.000"))).body().getString("message"));
        Server.Reply offline = Server.call("POST", "private/customer-credit", credit(register(null, null)));
        assertEquals(409, offline.status());
        assertTrue(offline.body().getString("message").startsWith("Verifique a conexão"));

        // a credit already in the register's session is not moved twice
        String session = register("77", null);
        JSONObject stored = credit(session);
        new CustomerCreditRepository().save(new PointOfSaleRepository().findPosStatus(session), new CustomerCredit().fromJson2(stored.toString()));
        Server.Reply again = Server.call("POST", "private/customer-credit", stored);
        assertEquals(409, again.status());
        assertEquals("Tentativa de duplicação. Confira seu histórico.", again.body().getString("message"));
    }

    @Test
    void movesCreditForACustomerRegisteredAtThePosAndUploadsItUnderTheirCloudIds() throws Exception {
        String customer = "cli-" + System.nanoTime();
        assertEquals(201, Server.call("POST", "private/customer", CustomerTest.customer(customer, "Bia")).status());
        int customerCloudId = CustomerTest.cloudId(customer);
        JSONObject credit = credit(register("79", null)).put("customer_id", customer);

        Server.Reply reply = Server.call("POST", "private/customer-credit", credit);
        assertEquals(201, reply.status(), reply.body().toString());
        assertEquals(50.0, reply.body().getJSONObject("data").getJSONObject("properties").getDouble("value"));
        assertEquals(1, new PointOfSaleRepository().findPosStatus(credit.getString("pos_status_id")).getCustomerCredits().size());
        JSONObject uploaded = Cloud.uploaded("customer-credit", "unique_id", credit.getString("unique_id"));
        assertEquals("79", uploaded.getString("pos_status_id"));
        assertEquals(String.valueOf(customerCloudId), uploaded.getString("customer_id"));
    }

    @Test
    void showsACustomersCreditHistoryFromTheCloud() throws Exception {
        String customer = "cli-" + System.nanoTime();
        new CustomerRepository().save(new Customer().fromJson2(CustomerTest.customer(customer, "Ana").put("id", 321).toString()));
        Cloud.put("customer-credit/321/history", new JSONObject().put("id", 9001)
                .put("properties", new JSONObject().put("type", "ADD").put("value", 50.0).put("description", "Depósito")));

        Server.Reply history = Server.call("GET", "private/customer-credit", new JSONObject().put("customerId", customer).put("page", 1));
        assertEquals(200, history.status(), history.body().toString());
        JSONObject entry = history.body().getJSONArray("data").getJSONObject(0);
        assertEquals("9001", entry.getString("id"));
        assertEquals("ADD", entry.getJSONObject("properties").getString("type"));
        assertEquals(1, history.body().getJSONObject("meta").getInt("total"));

        assertEquals("Cliente não encontrado.", Server.call("GET", "private/customer-credit", new JSONObject().put("customerId", "nenhum")).body().getString("message"));
        assertEquals(400, Server.call("GET", "private/customer-credit", new JSONObject()).status());
    }

    @Test
    void usesAConsumptionCouponOnce() throws Exception {
        String code = "FICHA" + System.nanoTime();
        new CouponRepository().save(new ConsumptionCoupon().fromJson2(new JSONObject().put("identifier", code).put("description", "Chopp 300ml").toString()));

        Server.Reply found = Server.call("GET", "private/consumption", new JSONObject().put("identifier", code));
        assertEquals("Chopp 300ml", found.body().getJSONObject("data").getString("description"));
        assertEquals(200, Server.call("POST", "private/consumption", new JSONObject().put("identifier", code).put("app_key", "app-1")).status());
        ConsumptionCoupon used = new CouponRepository().findByCode(code);
        assertNotNull(used.getUseDate());
        // its upload waits in the coupon queue (which polls every five minutes)
        assertTrue(new JobRepository().existsByCommand(code));

        Server.Reply again = Server.call("POST", "private/consumption", new JSONObject().put("identifier", code).put("app_key", "app-2"));
        assertEquals(409, again.status());
        assertTrue(again.body().getString("message").startsWith("Ficha usada em"));
        assertEquals(404, Server.call("GET", "private/consumption", new JSONObject().put("identifier", "nenhuma")).status());
        assertEquals(400, Server.call("POST", "private/consumption", new JSONObject().put("identifier", code)).status());
    }

    @Test
    void refusesAnExpiredCoupon() throws Exception {
        String code = "FICHA" + System.nanoTime();
        new CouponRepository().save(new ConsumptionCoupon().fromJson2(new JSONObject().put("identifier", code).put("expiration_date", "2024-01-01 10:00:00").toString()));
        Server.Reply reply = Server.call("POST", "private/consumption", new JSONObject().put("identifier", code).put("app_key", "app-1"));
        assertEquals(409, reply.status());
        assertEquals("Ficha expirada em 01/01/2024 10:00.", reply.body().getString("message"));
    }
}
