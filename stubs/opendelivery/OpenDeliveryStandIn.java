// Stand-in for an Open Delivery ordering platform (e.g. PedePronto; core.integration.PedeProntoIntegration, integration
// type OPEN_DELIVERY), whose base URL the server takes from the integration's "url" setting (IntegrationConfig.url).
// It serves the orders posted to it as the platform does: POST orders (an Open Delivery order, with "id" and
// "merchant.id") places it and raises its CREATED event; POST events {orderId, eventType} raises another platform
// event (e.g. CANCELLED). GET events:polling lists the unacknowledged events of the merchants named in the
// x-polling-merchants header, POST events/acknowledgment drops them, GET orders/{id} gives the order with its
// "lastEvent", and POST orders/{id}/{confirm|readyForPickup|dispatch|requestCancellation|acceptCancellation|
// denyCancellation} takes the merchant's status changes into "lastEvent". Calls without a Bearer token get 401.
// Run: java -cp "target/classes:target/lib/*" opendelivery.OpenDeliveryStandIn [port]   (default 8095)
package opendelivery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenDeliveryStandIn {

    public static final String BASE = "/v1/";

    private static final Map<String, String> ACTIONS = Map.of("confirm", "CONFIRMED", "readyForPickup", "READY_FOR_PICKUP",
            "dispatch", "DISPATCHED", "requestCancellation", "CANCELLATION_REQUESTED", "acceptCancellation", "CANCELLED",
            "denyCancellation", "CANCELLATION_REQUEST_DENIED");

    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();

    private final List<JSONObject> events = new CopyOnWriteArrayList<>();

    // Port 0 takes a free port: read it from getAddress()
    public static HttpServer start(int port) throws IOException {
        OpenDeliveryStandIn platform = new OpenDeliveryStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(BASE, platform::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("Open Delivery (stand-in) em http://localhost:" + server.getAddress().getPort() + BASE);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(BASE.length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String merchants = exchange.getRequestHeaders().getFirst("x-polling-merchants");
            boolean signed = auth != null && auth.startsWith("Bearer ");
            Object answer = signed ? answer(exchange.getRequestMethod(), path, body, merchants == null ? "" : merchants) : null;
            int status = !signed ? 401 : answer == null ? 404 : "GET".equals(exchange.getRequestMethod()) ? 200 : 202;
            byte[] bytes = (answer == null ? "{\"message\":\"not found\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private Object answer(String method, String path, String body, String merchants) {
        if ("GET".equals(method) && "events:polling".equals(path)) {
            JSONArray pending = new JSONArray();
            events.stream().filter(event -> List.of(merchants.split(",")).contains(event.getString("merchantId")))
                    .forEach(pending::put);
            return pending;
        }
        if ("POST".equals(method) && "events/acknowledgment".equals(path)) {
            new JSONArray(body).forEach(ack -> events.removeIf(event -> event.getString("eventId").equals(((JSONObject) ack).optString("id"))));
            return new JSONObject();
        }
        if ("POST".equals(method) && "orders".equals(path)) {
            JSONObject order = new JSONObject(body);
            orders.put(order.getString("id"), order);
            return event(order.getString("id"), "CREATED");
        }
        if ("POST".equals(method) && "events".equals(path)) {
            JSONObject posted = new JSONObject(body);
            return orders.containsKey(posted.getString("orderId")) ? event(posted.getString("orderId"), posted.getString("eventType")) : null;
        }
        String[] parts = path.split("/");
        JSONObject order = parts.length > 1 && "orders".equals(parts[0]) ? orders.get(parts[1]) : null;
        if (order == null) {
            return null;
        }
        if ("GET".equals(method) && parts.length == 2) {
            return order;
        }
        String status = parts.length == 3 && "POST".equals(method) ? ACTIONS.get(parts[2]) : null;
        if (status == null) {
            return null;
        }
        order.put("lastEvent", status);
        return new JSONObject();
    }

    // A platform event of an order, kept until acknowledged
    private JSONObject event(String orderId, String type) {
        JSONObject order = orders.get(orderId);
        order.put("lastEvent", type);
        JSONObject event = new JSONObject().put("eventId", UUID.randomUUID().toString()).put("orderId", orderId)
                .put("eventType", type).put("merchantId", order.getJSONObject("merchant").getString("id"))
                .put("createdAt", Instant.now().toString());
        events.add(event);
        return event;
    }
}
