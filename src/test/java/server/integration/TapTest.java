package server.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import beerpass.BeerpassStandIn;
import com.sun.net.httpserver.HttpServer;
import core.data.model.customer.Customer;
import core.data.repository.customer.CustomerRepository;
import support.Server;

/**
 * Tap platforms: a Beerpass platform (its stand-in) set as the terminal's tap integration. Its people are imported as
 * customers, their consumption is listed as sales and can be reversed.
 */
class TapTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static HttpServer platform;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        Server.start();
        platform = BeerpassStandIn.start(0);
        url = "http://localhost:" + platform.getAddress().getPort() + "/";
        Settings.set("tap_settings", new JSONObject().put("source", "BEERPASS").put("url", url).put("token", "token-bar"));
    }

    @AfterAll
    static void stop() throws Exception {
        Settings.set("tap_settings", null);
        platform.stop(0);
    }

    @Test
    void peopleOfThePlatformBecomeCustomers() throws Exception {
        String id = platform("newPerson", new JSONObject().put("document", "52998224725").put("name", "João").put("surname", "Silva"))
                .getJSONObject("result").getJSONObject("visita").getString("person_id");

        JSONObject result = stream("private/sync-tap");
        assertTrue(result.getInt("customers_sync") >= 1, result.toString());
        Customer customer = new CustomerRepository().findByIntegrationOrDocument("BEERPASS", id, "52998224725");
        assertEquals("João Silva", customer.getName());
        assertEquals(0, platform("getCustomersNoSync", null).getJSONArray("data").length(), "marcados como sincronizados");
    }

    @Test
    void myTappPagesItsPeopleUntilAnEmptyPage() throws Exception {
        String id = platform("newPerson", new JSONObject().put("document", "39053344705").put("name", "Rita").put("surname", "Melo"))
                .getJSONObject("result").getJSONObject("visita").getString("person_id");
        Settings.set("tap_settings", new JSONObject().put("source", "MYTAPP").put("url", url).put("token", "token-bar"));
        try {
            assertTrue(stream("private/sync-tap").getInt("customers_sync") >= 1);
        } finally {
            Settings.set("tap_settings", new JSONObject().put("source", "BEERPASS").put("url", url).put("token", "token-bar"));
        }
        assertEquals("Rita Melo", new CustomerRepository().findByIntegrationOrDocument("MYTAPP", id, "39053344705").getName());
    }

    @Test
    void consumptionIsListedAsSalesAndReversed() throws Exception {
        platform("newPerson", new JSONObject().put("document", "11144477735").put("name", "Ana"));
        stream("private/sync-tap");
        platform("buyProducts", new JSONObject().put("document", "11144477735").put("products", new JSONArray()
                .put(new JSONObject().put("sku", "CH-300").put("quantity", 2).put("price", 12.5).put("total", 25.0)
                        .put("productsale", new JSONObject().put("name", "Chopp Pilsen")))
                .put(new JSONObject().put("sku", "601").put("quantity", 1).put("price", 18.0).put("total", 17.9)).toString()));

        JSONArray sales = Server.call("GET", "private/sale-consumption", new JSONObject().put("page", 1)
                .put("filter", new JSONObject().put("ignore_cache", true))).body().getJSONArray("data");
        JSONObject sale = null;
        for (int i = 0; i < sales.length(); i++) {
            if (sales.getJSONObject(i).toString().contains("BEERPASSCH-300")) {
                sale = sales.getJSONObject(i);
            }
        }
        assertTrue(sale != null && sale.toString().contains("Chopp Pilsen"), sales.toString());
        assertEquals("Ana", sale.getJSONObject("relationships").getJSONObject("customer").getJSONObject("data")
                .getJSONObject("properties").getString("name"));
        // the combo keeps its products, and a few cents off its full price are absorbed
        JSONObject combo = sale.getJSONObject("relationships").getJSONObject("combos").getJSONArray("data").getJSONObject(0);
        assertEquals(18.0, combo.getJSONObject("properties").getDouble("total_value"), sale.toString());
        assertEquals(1, combo.getJSONObject("relationships").getJSONObject("products").getJSONArray("data").length(), sale.toString());

        JSONObject cancel = new JSONObject().put("sale", flat(sale)).put("canceled", new JSONObject().put("justification", "Erro"));
        assertEquals(204, Server.call("DELETE", "private/sale-consumption", cancel).status());
        assertTrue(platform("getConsumption/11144477735", null).getJSONObject("data").isEmpty(), "consumo estornado");
        Server.Reply again = Server.call("DELETE", "private/sale-consumption", cancel);
        assertEquals(409, again.status());
        assertTrue(again.body().getString("message").endsWith("não encontrada."), again.body().toString());
        assertEquals(400, Server.call("DELETE", "private/sale-consumption", new JSONObject().put("sale", flat(sale))).status());
    }

    @Test
    void partnerIntegrationsNeedAKnownProviderAndTheirKeys() throws Exception {
        JSONObject call = new JSONObject().put("route", "campaigns").put("method", "GET").put("data", new JSONObject());
        assertEquals("Integração (NENHUMA) não suportada.", Server.call("SHOW", "private/integration/NENHUMA", call).body().getString("message"));
        assertEquals("Integração (TODO_CARTOES) não suportada.", Server.call("SHOW", "private/integration/TODO_CARTOES", call).body().getString("message"));
        assertEquals(400, Server.call("SHOW", "private/integration/BONUS", new JSONObject().put("route", "campaigns")).status());
        // the loyalty gateway is reached with keys from the cloud, which has none for it
        assertTrue(Server.call("SHOW", "private/integration/BONUS", call).body().getString("message")
                .contains("Erro ao recuperar as chaves da integração. [BONUS]"));

        assertEquals(400, Server.call("POST", "private/integration", new JSONObject().put("type", "NENHUM")).status());
        assertEquals("Integração (BONUS) não suportada.", Server.call("POST", "private/integration", new JSONObject()
                .put("type", "SALE_ACTION").put("source", "BONUS")).body().getString("message"));
    }

    // The sale as the app sends it back: its properties, with its customer's, products' and combos' properties
    private static JSONObject flat(JSONObject listed) {
        JSONObject links = listed.getJSONObject("relationships");
        JSONArray products = new JSONArray();
        links.getJSONObject("products").getJSONArray("data").forEach(product -> products.put(((JSONObject) product).getJSONObject("properties")));
        JSONArray combos = new JSONArray();
        links.getJSONObject("combos").getJSONArray("data").forEach(combo -> combos.put(((JSONObject) combo).getJSONObject("properties")));
        return new JSONObject(listed.getJSONObject("properties").toString()).put("products", products).put("combos", combos)
                .put("customer", links.getJSONObject("customer").getJSONObject("data").getJSONObject("properties"));
    }

    private static JSONObject platform(String route, JSONObject body) throws Exception {
        return new JSONObject(HTTP.send(HttpRequest.newBuilder(URI.create(url + route)).header("token", "teste")
                .method(body == null ? "GET" : "POST", body == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    // A route whose progress is streamed, one line each: the last line is its reply
    private static JSONObject stream(String route) throws Exception {
        List<JSONObject> lines = Server.stream("POST", route, new JSONObject());
        return lines.get(lines.size() - 1);
    }
}
