// Stand-in for a tap/consumption platform, on the routes Beerpass, iTap and MyTapp share (core.beerpass.BeerpassIntegration
// and its jobs), reached at the terminal's tap settings "url" (PosIntegration.url) with its "token" header.
// It keeps the people and consumptions posted to it: POST newPerson registers a person (a new person_id, not yet synced),
// GET getAllCustomers / getCustomersNoSync list them (by person_id; ?page=N gives that page of per_page, default 50, empty
// past the last: MyTapp counts pages from 1, iTap, which sends per_page, from 0), POST setCustomerSync {"group": "[ids]"}
// marks them synced,
// GET getCreditData/{document} gives one with its credit, POST addCredit / removeCredit {document, value} change it,
// POST buyProducts {document, products: "[{sku, name, quantity, price, total}]"} adds consumed items (each a new sales_id),
// GET getAllConsumption and getConsumption/{document} list the consumption by document, POST reversalSale {sales_id}
// removes an item, POST confirmSync {document: [...]} closes those tabs, GET getOperationType tells it is prepaid.
// Every answer is {"success": true|false, ...}; a call without a token gets 401.
// Run: java -cp "target/classes:target/lib/*" beerpass.BeerpassStandIn [port]   (default 8096)
package beerpass;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeerpassStandIn {

    private final Map<String, JSONObject> people = new ConcurrentSkipListMap<>();

    private final Map<String, JSONArray> tabs = new ConcurrentHashMap<>();

    private final AtomicInteger ids = new AtomicInteger(1000);

    // Port 0 takes a free port: read it from getAddress()
    public static HttpServer start(int port) throws IOException {
        BeerpassStandIn platform = new BeerpassStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", platform::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8096);
        System.out.println("Beerpass (stand-in) em http://localhost:" + server.getAddress().getPort() + "/");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getQuery();
            boolean signed = exchange.getRequestHeaders().getFirst("token") != null;
            JSONObject answer;
            try {
                JSONObject posted = body.isBlank() ? new JSONObject() : new JSONObject(body);
                for (String param : query == null ? new String[0] : query.split("&")) {
                    posted.put(param.replaceFirst("=.*", ""), param.replaceFirst("^[^=]*=?", ""));
                }
                answer = signed ? answer(path, posted)
                        : new JSONObject().put("success", false).put("info", "Token inválido.");
            } catch (RuntimeException e) {
                answer = new JSONObject().put("success", false).put("info", String.valueOf(e.getMessage()));
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(signed ? 200 : 401, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String path, JSONObject posted) {
        String route = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
        String arg = path.substring(route.length()).replaceFirst("^/", "");
        JSONObject ok = new JSONObject().put("success", true);
        switch (route) {
            case "newPerson":
                String id = String.valueOf(ids.incrementAndGet());
                people.put(id, posted.put("person_id", id).put("credit", new JSONObject().put("credit", 0)).put("synced", false));
                return ok.put("result", new JSONObject().put("visita", new JSONObject().put("person_id", id)));
            case "getAllCustomers":
            case "getCustomersNoSync":
                JSONArray list = new JSONArray();
                int size = posted.optInt("per_page", 50), page = posted.optInt("page") - (posted.has("per_page") ? 0 : 1);
                people.values().stream().filter(person -> "getAllCustomers".equals(route) || !person.getBoolean("synced"))
                        .skip(posted.has("page") ? (long) Math.max(page, 0) * size : 0).limit(posted.has("page") ? size : Long.MAX_VALUE)
                        .forEach(list::put);
                return ok.put("data", list);
            case "setCustomerSync":
                new JSONArray(posted.getString("group")).forEach(person -> person(String.valueOf(person)).put("synced", true));
                return ok;
            case "getCreditData":
                return ok.put("data", byDocument(arg));
            case "addCredit":
            case "removeCredit":
                JSONObject credit = byDocument(posted.getString("document")).getJSONObject("credit");
                double value = posted.getDouble("value") * ("addCredit".equals(route) ? 1 : -1);
                credit.put("credit", credit.getDouble("credit") + value);
                return ok;
            case "buyProducts":
                JSONObject person = byDocument(posted.getString("document"));
                JSONArray items = new JSONArray(posted.getString("products"));
                items.forEach(item -> ((JSONObject) item).put("sales_id", String.valueOf(ids.incrementAndGet())));
                items.forEach(tabs.computeIfAbsent(person.getString("document"), document -> new JSONArray())::put);
                return ok.put("saleProducts", items).put("credit", person.getJSONObject("credit"));
            case "getAllConsumption":
            case "getConsumption":
                JSONObject data = new JSONObject();
                tabs.forEach((document, tab) -> {
                    if (!tab.isEmpty() && (arg.isEmpty() || document.equals(arg))) {
                        JSONObject holder = byDocument(document);
                        data.put(document, new JSONObject().put("document", document).put("person_id", holder.getString("person_id"))
                                .put("name", holder.optString("name")).put("credit", holder.getJSONObject("credit").getDouble("credit"))
                                .put("products", tab).put("beer", new JSONArray()));
                    }
                });
                return ok.put("data", data).put("existsMore", false);
            case "reversalSale":
                String item = posted.get("sales_id").toString();
                boolean removed = tabs.values().stream().anyMatch(tab -> {
                    for (int i = 0; i < tab.length(); i++) {
                        if (item.equals(tab.getJSONObject(i).getString("sales_id"))) {
                            tab.remove(i);
                            return true;
                        }
                    }
                    return false;
                });
                return removed ? ok : new JSONObject().put("success", false).put("info", "Venda " + item + " não encontrada.");
            case "confirmSync":
                posted.getJSONArray("document").forEach(document -> tabs.remove(String.valueOf(document)));
                return ok;
            case "getOperationType":
                return ok.put("postpay", false);
            default:
                return new JSONObject().put("success", false).put("info", "Rota desconhecida: " + path);
        }
    }

    private JSONObject person(String id) {
        JSONObject person = people.get(id);
        if (person == null) {
            throw new IllegalArgumentException("Pessoa " + id + " não encontrada.");
        }
        return person;
    }

    private JSONObject byDocument(String document) {
        return people.values().stream().filter(person -> document.equals(person.optString("document"))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Documento " + document + " não encontrado."));
    }
}
