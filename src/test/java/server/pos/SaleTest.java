package server.pos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.SaleDao;
import core.invoice.model.Sale;
import support.Server;

/** Job 12: sales on an open point of sale, their numbers, abandoned sales, remote sales received, returns. */
class SaleTest {

    private static Pos pos;
    private final SaleDao sales = new SaleDao();

    @BeforeAll
    static void start() throws Exception {
        Server.start();
        pos = new Pos("0").open();
    }

    @Test
    void storesASaleOnTheOpenSessionAndUploadsIt() throws Exception {
        JSONObject sale = pos.sale(42.5, 1);
        Server.Reply reply = Server.call("POST", "private/sale", sale);
        assertEquals(201, reply.status(), reply.body().toString());
        String id = sale.getString("unique_id");
        assertEquals(id, reply.body().getJSONObject("data").getString("sale_id"));
        assertNotNull(reply.body().getJSONObject("data").opt("sale_number"));
        Sale stored = sales.findById(id);
        assertEquals(pos.posId, stored.getPosId());
        assertEquals(pos.posStatusId, stored.getPosStatusId());
        JSONObject uploaded = Pos.uploaded("sale", "unique_id", id);
        assertEquals(42.5, uploaded.getDouble("total_value"));
        assertEquals(stored.getNumber().intValue(), uploaded.getInt("number"));
    }

    @Test
    void aRepeatedSaleIsAnsweredOnceAChangedOneOrAnUnknownSessionIsRefused() throws Exception {
        JSONObject sale = pos.sale(10.0, 1);
        Server.Reply first = Server.call("POST", "private/sale", sale);
        Server.Reply repeated = Server.call("POST", "private/sale", sale);
        assertEquals(201, repeated.status());
        assertEquals(first.body().getJSONObject("data").get("sale_number"), repeated.body().getJSONObject("data").get("sale_number"));
        assertEquals(409, Server.call("POST", "private/sale", new JSONObject(sale.toString()).put("total_value", 11.0)).status());
        assertEquals(400, Server.call("POST", "private/sale", pos.sale(10.0, 1).put("pos_status_id", "nenhum")).status());
    }

    @Test
    void aSaleIsListedUpdatedAndCanceled() throws Exception {
        JSONObject sale = pos.sale(15.0, 1).put("status_id", "1");
        String id = sale.getString("unique_id");
        assertEquals(201, Server.call("POST", "private/sale", sale).status());
        Server.Reply listed = Server.call("GET", "private/sale", new JSONObject().put("sale_id", id));
        assertEquals(200, listed.status());
        assertEquals(id, listed.body().getString("unique_id"));

        Server.Reply updated = Server.call("PUT", "private/sale", new JSONObject().put("sale_id", id).put("observation", "Sem cebola"));
        assertEquals(204, updated.status(), updated.body().toString());
        assertEquals("Sem cebola", sales.findById(id).getObservation());

        JSONObject cancel = new JSONObject().put("sale_id", id).put("pos_status_id", pos.posStatusId).put("app_id", 101)
                .put("justification", "Cliente desistiu");
        Server.Reply canceled = Server.call("DELETE", "private/sale", cancel);
        assertEquals(204, canceled.status(), canceled.body().toString());
        assertTrue(sales.findById(id).isStatusCanceled());
        assertEquals(409, Server.call("DELETE", "private/sale", cancel).status());
    }

    @Test
    void saleNumbersFollowEachOtherUntilReset() throws Exception {
        int first = Server.call("POST", "private/sale/number", new JSONObject()).body().getInt("number");
        assertEquals(first + 1, Server.call("POST", "private/sale/number", new JSONObject()).body().getInt("number"));
        assertEquals(204, Server.call("PUT", "private/sale/number", new JSONObject()).status());
        assertEquals(1, Server.call("POST", "private/sale/number", new JSONObject()).body().getInt("number"));
    }

    @Test
    void itemsTakenOutOfASaleAreUploadedAsAnAbandonedSale() throws Exception {
        JSONObject sale = pos.sale(8.0, 1);
        String id = UUID.randomUUID().toString();
        JSONObject abandoned = new JSONObject().put("unique_id", id).put("sale_id", sale.getString("unique_id"))
                .put("pos_status_id", pos.posStatusId).put("user_id", Integer.parseInt(pos.userId)).put("app_id", 101)
                .put("reason", "Cliente desistiu").put("included_at", "2026-01-10T10:00:00").put("removed_at", "2026-01-10T10:01:00")
                .put("products", sale.getJSONArray("products"));
        assertEquals(201, Server.call("POST", "private/abandon-sales", abandoned).status());
        assertEquals(422, Server.call("POST", "private/abandon-sales", new JSONObject(abandoned.toString()).put("products", new JSONArray())).status());
        JSONObject uploaded = Pos.uploaded("abandon-sales", "unique_id", id);
        assertEquals(1, uploaded.getJSONArray("items").length());
    }

    @Test
    void aRemoteSaleIsReceivedOnTheOpenSession() throws Exception {
        JSONObject sale = pos.sale(12.0, 1).put("app_type", "POS-A");
        sale.remove("pos_status_id");
        sale.remove("payments");
        String id = sale.getString("unique_id");
        assertEquals(201, Server.call("POST", "private/sale", sale).status());
        JSONObject receive = new JSONObject().put("sale_id", id).put("pos_status_id", pos.posStatusId).put("app_id", 101)
                .put("payments", pos.sale(12.0, 1).getJSONArray("payments"));
        Server.Reply received = Server.call("POST", "private/sale/receive", receive);
        assertEquals(200, received.status(), received.body().toString());
        Sale stored = sales.findById(id);
        assertTrue(stored.isReceivedOffline());
        assertEquals(pos.posStatusId, stored.getPosStatusId());
        assertEquals(422, Server.call("POST", "private/sale/receive", receive).status());
        assertEquals(12.0, Pos.uploaded(r -> id.equals(r.optString("unique_id")) && r.optBoolean("received_offline"), "sale")
                .getJSONArray("payments").getJSONObject(0).getJSONArray("installments").getJSONObject(0).getDouble("value"));
    }

    @Test
    void aReturnIsSentToTheCloudAndStoredOnTheSession() throws Exception {
        JSONObject sale = pos.sale(9.0, 1);
        String saleId = sale.getString("unique_id");
        assertEquals(201, Server.call("POST", "private/sale", sale).status());
        String id = UUID.randomUUID().toString();
        JSONObject devolution = new JSONObject().put("unique_id", id).put("sale_id", saleId).put("pos_status_id", pos.posStatusId)
                .put("app_id", 101).put("total_value", 9.0).put("sale_data", new JSONObject().put("sale", sale));
        Server.Reply reply = Server.call("POST", "private/devolution", devolution);
        assertEquals(201, reply.status(), reply.body().toString());
        assertEquals(id, reply.body().getString("unique_id"));
        assertEquals(1, new PointOfSaleRepository().findPosStatus(pos.posStatusId).getDevolution().size());
        assertEquals(9.0, Pos.uploaded("sale/" + saleId + "/devolution", "unique_id", id).getDouble("total_value"));
        assertEquals(422, Server.call("POST", "private/devolution", devolution).status());
        JSONArray listed = Server.call("GET", "private/devolution", new JSONObject().put("pos_status_id", pos.posStatusId))
                .body().getJSONArray("data");
        assertEquals(1, listed.length());
    }
}
