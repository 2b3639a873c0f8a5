package server.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.data.mongo.SaleDao;
import core.invoice.model.Sale;
import support.Server;

/** Billing documents (carnê, promissory and consignment notes) fetched from the cloud for a synced sale; consigned orders. */
class BillingDocsTest {

    private static final String WEB_ID = String.valueOf(500000 + new Random().nextInt(99999));
    private static final String SALE = UUID.randomUUID().toString();

    @BeforeAll
    static void start() throws Exception {
        Server.start();
        new SaleDao().saveSale((Sale) new Sale().fromJson2(new JSONObject().put("unique_id", SALE).put("saleIdWeb", WEB_ID).toString()));
    }

    @Test
    void documentsOfASyncedSaleComeFromTheCloud() throws Exception {
        cloud("docs/generate_bills_collection", new JSONObject().put("id", WEB_ID).put("titulo", "Carnê " + WEB_ID));
        cloud("docs/generate_consigned_note", new JSONObject().put("id", WEB_ID).put("titulo", "Nota de consignado " + WEB_ID));

        Server.Reply carne = Server.call("SHOW", "private/docs/" + SALE, new JSONObject().put("type", "BILLS_COLLECTION"));
        assertTrue(pdf(carne).contains("Carnê " + WEB_ID), carne.body().toString());
        Server.Reply note = Server.call("SHOW", "private/billing-docs/" + SALE, new JSONObject().put("type", "consigned_note"));
        assertTrue(pdf(note).contains("Nota de consignado " + WEB_ID), note.body().toString());
    }

    @Test
    void documentsNeedAKnownTypeAndASyncedSale() throws Exception {
        assertEquals(400, Server.call("SHOW", "private/docs/" + SALE, new JSONObject().put("type", "CONSIGNED_NOTE")).status());
        assertEquals(400, Server.call("SHOW", "private/billing-docs/" + SALE, new JSONObject().put("type", "BOLETO")).status());
        Server.Reply unsynced = Server.call("SHOW", "private/billing-docs/nenhuma", new JSONObject().put("type", "PROMISSORY_NOTE"));
        assertEquals("Venda não sincronizada", unsynced.body().getString("message"));
    }

    @Test
    void consignedOrdersAreListedFromTheCloud() throws Exception {
        String id = String.valueOf(700000 + new Random().nextInt(99999));
        cloud("consigned-orders", new JSONObject().put("id", id)
                .put("properties", new JSONObject().put("expected_devolution_date", "2026-12-20").put("created_at", "2026-12-10 10:00:00"))
                .put("relationships", new JSONObject().put("sale_order", new JSONObject().put("id", id)
                        .put("properties", new JSONObject().put("total_value", 80.0)))));
        JSONArray orders = Server.call("GET", "private/consigned-orders", new JSONObject().put("page", 1).put("per_page", 1000))
                .body().getJSONArray("data");
        assertTrue(orders.toString().contains("\"unique_id\":\"" + id + "\""), orders.toString());
    }

    private static String pdf(Server.Reply reply) {
        return new String(Base64.getDecoder().decode(reply.body().getString("pdf")));
    }

    private static void cloud(String route, JSONObject record) throws Exception {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Server.CLOUD + route))
                .POST(HttpRequest.BodyPublishers.ofString(record.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }
}
