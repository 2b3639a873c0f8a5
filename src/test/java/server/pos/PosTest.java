package server.pos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import core.data.model.pos.PosStatus;
import core.data.mongo.PointOfSaleRepository;
import support.Server;

/** Job 11: opening and closing a point of sale, cash movements, drawer and receivables, through the server's routes. */
class PosTest {

    /** A session left open, for the tests that need one, or another one, open. */
    private static Pos open;
    private final PointOfSaleRepository repository = new PointOfSaleRepository();

    @BeforeAll
    static void start() throws Exception {
        Server.start();
        open = new Pos("100.00").open();
    }

    @Test
    void opensAPointOfSaleStoresTheSessionListsItAndUploadsIt() throws Exception {
        Pos pos = new Pos("150.00").open();
        PosStatus stored = repository.findOpenPosStatus(pos.appKey);
        assertEquals(pos.posStatusId, stored.getKey());
        assertEquals(150.0, stored.getOpenValue());
        assertEquals(pos.userId, stored.getUserId());
        assertTrue(Server.call("GET", "private/pos", new JSONObject()).body().getJSONObject("data")
                .getJSONArray("opened").toString().contains(pos.posId));
        assertEquals(pos.posId, Pos.uploaded("pos-status", "unique_id", pos.posStatusId).getString("pos_id"));
    }

    @Test
    void openingIsRefusedForAnOpenPosAWrongPasswordOrABusyOperator() throws Exception {
        Pos pos = open;
        Server.Reply again = Server.call("POST", "private/pos", pos.credentials().put("app_key", UUID.randomUUID().toString()));
        assertEquals(401, again.status());
        assertEquals("PDV já está aberto.", again.body().getString("message"));

        Pos other = new Pos("0");
        assertEquals("Usuário ou senha não conferem.",
                Server.call("POST", "private/pos", other.credentials().put("password", "errada")).body().getString("message"));
        Server.Reply busy = Server.call("POST", "private/pos", other.credentials().put("login", pos.login));
        assertEquals(401, busy.status());
        assertEquals("Esse usuário já possui PDV aberto.", busy.body().getString("message"));
        assertEquals(400, Server.call("POST", "private/pos", other.credentials().put("pos_id", "nenhum")).status());
    }

    @Test
    void pickChangeIsStoredOnceOnTheOperatorsOpenSessionListedAndUploaded() throws Exception {
        Pos pos = open;
        String id = UUID.randomUUID().toString();
        JSONObject pick = new JSONObject().put("unique_id", id).put("pos_status_id", pos.posStatusId).put("type", "PICK")
                .put("value", 40.0).put("description", "Sangria").put("user_id", pos.userId);
        assertEquals(201, Server.call("POST", "private/pick-change", pick).status());
        assertEquals(409, Server.call("POST", "private/pick-change", pick).status());
        assertEquals(401, Server.call("POST", "private/pick-change", new JSONObject(pick.toString())
                .put("unique_id", UUID.randomUUID().toString()).put("user_id", "999")).status());

        JSONArray listed = Server.call("GET", "private/pick-change", new JSONObject().put("pos_status_id", pos.posStatusId))
                .body().getJSONArray("data");
        assertEquals(1, listed.length());
        assertEquals(1, repository.findPosStatus(pos.posStatusId).getPickChanges().size());
        assertEquals("PICK", Pos.uploaded("pick-change", "unique_id", id).getString("type"));
    }

    @Test
    void closingComputesTheTotalsFromTheSalesKeepsTheCashAndRefusesWhatFollows() throws Exception {
        Pos pos = new Pos("0").open();
        assertEquals(201, Server.call("POST", "private/sale", pos.sale(30.0, 1)).status());
        assertEquals(201, Server.call("POST", "private/sale", pos.sale(20.0, 3)).status());

        Server.Reply closed = pos.close("30.00", "20.00");
        assertEquals(200, closed.status(), closed.body().toString());
        JSONObject status = closed.body().getJSONObject("data").getJSONObject("properties");
        assertEquals(30.0, status.getDouble("money"));
        assertEquals(20.0, status.getDouble("credit_card"));
        assertEquals(50.0, status.getDouble("total_value"));
        assertEquals(0.0, status.getDouble("difference"));
        assertNotNull(repository.findPosStatus(pos.posStatusId).getClosedAt());
        assertEquals("30.00", repository.findPointOfSale(pos.posId).getValue());

        assertEquals(409, pos.close("30.00", "20.00").status());
        assertEquals(409, Server.call("POST", "private/sale", pos.sale(10.0, 1)).status());
        assertEquals(401, Server.call("POST", "private/pick-change", new JSONObject().put("unique_id", UUID.randomUUID().toString())
                .put("pos_status_id", pos.posStatusId).put("type", "CHANGE").put("value", 5.0).put("user_id", pos.userId)).status());
        // the close reaches the cloud, at pos-status/<its cloud id>
        String closedId = pos.posStatusId;
        String cloudId = repository.findPosStatus(closedId).getIdWeb();
        JSONObject uploaded = Pos.uploaded(r -> closedId.equals(r.optString("unique_id")) && !r.isNull("close_datetime"),
                "pos-status", "pos-status/" + cloudId);
        assertEquals("30.00", uploaded.getString("close_value_declared"));
        // the cash left in the drawer opens the next session
        assertEquals(30.0, repository.findPosStatus(pos.open().posStatusId).getOpenValue());
    }

    @Test
    void closingCountsTheOpeningFloatSupplyAndWithdrawalInTheCash() throws Exception {
        Pos pos = new Pos("150.00").open();
        for (String type : new String[] {"CHANGE", "PICK"}) {
            assertEquals(201, Server.call("POST", "private/pick-change", new JSONObject().put("unique_id", UUID.randomUUID().toString())
                    .put("pos_status_id", pos.posStatusId).put("type", type).put("value", type.equals("PICK") ? 80.0 : 50.0)
                    .put("user_id", pos.userId)).status());
        }
        assertEquals(201, Server.call("POST", "private/sale", pos.sale(60.0, 1)).status());
        assertEquals(201, Server.call("POST", "private/sale", pos.sale(31.40, 1)).status());
        assertEquals(201, Server.call("POST", "private/sale", pos.sale(52.65, 3)).status());
        // a cancelled cash sale leaves the drawer as it was
        JSONObject canceled = pos.sale(13.0, 1);
        assertEquals(201, Server.call("POST", "private/sale", canceled).status());
        assertEquals(204, Server.call("DELETE", "private/sale", new JSONObject().put("sale_id", canceled.getString("unique_id"))
                .put("pos_status_id", pos.posStatusId).put("app_id", 101).put("user_id", pos.userId).put("justification", "Cliente desistiu")).status());
        Server.Reply listed = Server.call("GET", "private/dynamic-closing", new JSONObject().put("pos_status_id", pos.posStatusId));
        assertTrue(listed.body().toString().contains("\"name\":\"Dinheiro\",\"registered\":211.4"), listed.body().toString());

        JSONObject status = pos.close("211.40", "52.65").body().getJSONObject("data").getJSONObject("properties");
        assertEquals(211.40, status.getDouble("money"), 0.001);
        assertEquals(264.05, status.getDouble("total_value"), 0.001);
    }

    @Test
    void dynamicClosingListsTheSalesByPaymentAndClosesWithTheDeclaredValuesAndTheReport() throws Exception {
        Pos pos = new Pos("50.00").open();
        assertEquals(201, Server.call("POST", "private/sale", pos.sale(25.0, 1)).status());
        JSONObject request = new JSONObject().put("pos_status_id", pos.posStatusId);
        Server.Reply summaries = Server.call("GET", "private/dynamic-closing", request);
        assertEquals(200, summaries.status(), summaries.body().toString());
        assertTrue(summaries.body().getJSONArray("data").toString().contains("\"registered\":75"), summaries.body().toString());

        JSONArray declared = new JSONArray().put(new JSONObject().put("name", "Dinheiro").put("payment_methods", new JSONArray()
                .put(new JSONObject().put("id", "1").put("name", "Dinheiro").put("registered", "25").put("declared", "24"))));
        Server.Reply closed = Server.call("POST", "private/dynamic-closing", new JSONObject(request.toString())
                .put("user_id", pos.userId).put("dynamic_closing", declared));
        assertEquals(200, closed.status(), closed.body().toString());
        PosStatus stored = repository.findPosStatus(pos.posStatusId);
        assertNotNull(stored.getClosedAt());
        assertEquals("24", stored.getDynamicClosings().get(0).getPaymentMethods().get(0).getDeclared());
        assertEquals(25.0, Double.parseDouble(stored.getOperationalResult().getGrossRevenue()));
        assertEquals(75.0, Double.parseDouble(stored.getOperationalResult().getOperationalResult()));
        assertEquals(409, Server.call("POST", "private/dynamic-closing", new JSONObject(request.toString())
                .put("user_id", pos.userId).put("dynamic_closing", declared)).status());
    }

    @Test
    void closingConfigIsSavedAndTellsWhetherTheSessionIsTheLastOpenOne() throws Exception {
        try {
            assertEquals(204, Server.call("PUT", "private/closing-config", new JSONObject().put("closing_form", "BY_CARD_BRAND")
                    .put("two_steps", true)).status());
            assertEquals(400, Server.call("PUT", "private/closing-config", new JSONObject().put("closing_form", "NENHUM")).status());
            Pos pos = new Pos("0").open(); // and another one is open
            JSONObject config = Server.call("GET", "private/closing-config", new JSONObject().put("pos_status", pos.posStatusId))
                    .body().getJSONObject("data");
            assertEquals("BY_CARD_BRAND", config.getJSONObject("properties").getString("closing_form"));
            assertTrue(config.getJSONObject("properties").getBoolean("two_steps"));
            assertEquals(false, config.getJSONObject("properties").getBoolean("last_open_pos"));
        } finally {
            Server.call("PUT", "private/closing-config", new JSONObject().put("closing_form", "BY_PAYMENT_METHOD"));
        }
    }

    @Test
    void openDrawerSendsTheDrawerKickToThePrintPointOfThePos() throws Exception {
        String printPoint = UUID.randomUUID().toString();
        assertEquals(201, Server.call("POST", "private/print-point", new JSONObject().put("unique_id", printPoint).put("name", "Caixa")
                .put("manufacturer", "EPSON").put("command_type", "ESCPOS").put("port", "127.0.0.1")
                .put("communication_type", "ETHERNET")).status());
        Pos pos = new Pos("0", printPoint).open();
        try (ServerSocket printer = new ServerSocket(9100, 10, InetAddress.getByName("127.0.0.1"))) {
            printer.setSoTimeout(20000);
            assertEquals(200, Server.call("POST", "private/open-drawer", new JSONObject().put("pos_status_id", pos.posStatusId)).status());
            try (Socket socket = printer.accept()) {
                String bytes = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
                assertTrue(bytes.contains("\u001bp"), bytes);
            }
        }
        assertEquals(400, Server.call("POST", "private/open-drawer", new JSONObject()).status());
    }

    @Test
    void dynamicClosingCarriesTheDeclaredCashIntoTheNextOpening() throws Exception {
        Pos pos = new Pos("50.00").open();
        JSONArray declared = new JSONArray().put(new JSONObject().put("name", "Todas").put("payment_methods", new JSONArray()
                .put(new JSONObject().put("id", "1").put("registered", "50").put("declared", "45"))
                .put(new JSONObject().put("id", "3").put("registered", "0").put("declared", "10"))));
        assertEquals(200, Server.call("POST", "private/dynamic-closing", new JSONObject().put("pos_status_id", pos.posStatusId)
                .put("user_id", pos.userId).put("dynamic_closing", declared)).status());
        assertEquals(45.0, repository.findPosStatus(pos.open().posStatusId).getOpenValue());
    }

    @Test
    void incomeIsSentToTheCloudUnderTheSessionsCloudIdAndStoredOnTheOpenSessionOnce() throws Exception {
        Pos pos = new Pos("0").open();
        String cloudId = pos.cloudId();
        String id = UUID.randomUUID().toString();
        JSONObject income = new JSONObject().put("unique_id", id).put("pos_status_id", pos.posStatusId).put("app_id", "101")
                .put("user_id", pos.userId).put("description", "Conta a receber").put("total_value", 60.0)
                .put("received_date", "2026-01-10 10:00:00").put("payments", pos.sale(60.0, 1).getJSONArray("payments"));
        Server.Reply reply = Server.call("POST", "private/income", income);
        assertEquals(201, reply.status(), reply.body().toString());
        assertEquals(1, repository.findPosStatus(pos.posStatusId).getIncome().size());
        assertEquals(cloudId, Pos.uploaded("income/set-received", "unique_id", id).getString("pos_status_id"));
        assertEquals(422, Server.call("POST", "private/income", income).status());

        assertEquals(200, pos.close("60.00", "0").status());
        assertEquals(422, Server.call("POST", "private/income", new JSONObject(income.toString())
                .put("unique_id", UUID.randomUUID().toString())).status());
    }
}
