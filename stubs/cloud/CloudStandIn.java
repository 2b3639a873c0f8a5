// Stand-in for the product's cloud API (AppConfig.apiHost/endPoint, server.ini API_HOST/END_POINT), under /api/v2/app/.
// It answers from the records it holds: those of a data folder read at start (one JSON file per route, e.g.
// data/general-settings.json, data/price-list/7/hour.json) and those posted to it. A file with an array is a list,
// served in pages (?page=&updated_at=&per_page=, with a "meta" block) from the records stored at or after updated_at
// (epoch seconds); a file with an object is the answer of that route, served as it is. POST/PUT add or replace a
// record (by "id" or "unique_id", also as route/<id>; a new one gets an id), held and answered in the form the cloud
// gives that route's records (data/record-forms.json; one record also with its fields beside them where "item" says
// so), DELETE sets its deleted_at. Every answer has a Date header. A POST answers 201 and a PUT 200, or the status that
// data/post-status.json gives the route.
// "auth" and "integrations/auth" are a plain sign-in stand-in: a record of their file whose fields (but "data") all
// equal the posted ones gives {"data": <its data>}. "integrations/maps" looks up the held addresses by postal code.
// "license" stands in for the licence server and always refuses. "certificates/upload" takes the multipart form of an A1
// certificate (PKCS#12 and its password), opens it and hands it back, with its validity, in invoice-settings.
// Run: java -cp "target/classes:target/lib/*" cloud.CloudStandIn [data-folder] [port]   (defaults: stubs/cloud/data 8090)
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CloudStandIn {

    public static final String BASE = "/api/v2/app/";

    private static final Set<String> SIGN_IN = Set.of("auth", "integrations/auth");

    private record Entry(JSONObject json, long stamp) {
    }

    private record Answer(int status, JSONObject body) {
    }

    private final Map<String, JSONObject> objects = new ConcurrentHashMap<>();

    private final Map<String, List<Entry>> lists = new ConcurrentHashMap<>();

    private final AtomicInteger itemIds = new AtomicInteger();

    // Port 0 takes a free port: read it from getAddress()
    public static HttpServer start(Path data, int port) throws IOException {
        CloudStandIn cloud = new CloudStandIn();
        cloud.load(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(BASE, cloud::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/cloud/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        HttpServer server = start(data, port);
        System.out.println("Nuvem (stand-in) em http://localhost:" + server.getAddress().getPort() + BASE + ", dados de " + data);
        Thread.currentThread().join();
    }

    private void load(Path data) throws IOException {
        List<Path> files;
        try (var walk = Files.walk(data)) {
            files = walk.filter(file -> file.toString().endsWith(".json")).toList();
        }
        for (Path file : files) {
            String route = data.relativize(file).toString().replace(File.separatorChar, '/').replaceAll("\\.json$", "");
            Object json = new JSONTokener(Files.readString(file)).nextValue();
            if (json instanceof JSONArray array) {
                for (int i = 0; i < array.length(); i++) {
                    records(route).add(new Entry(array.getJSONObject(i), now()));
                }
            } else {
                objects.put(route, (JSONObject) json);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String route = exchange.getRequestURI().getPath().substring(BASE.length()).replaceAll("^/+|/+$", "");
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Answer answer;
            try {
                answer = type.startsWith("multipart/form-data") ? certificate(type, raw)
                        : answer(route, exchange.getRequestMethod(), query(exchange.getRequestURI().getRawQuery()),
                        body.isBlank() ? new JSONObject() : new JSONObject(body));
            } catch (RuntimeException e) {
                answer = new Answer(400, new JSONObject().put("message", String.valueOf(e.getMessage())));
            }
            byte[] bytes = answer.body().toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
            exchange.sendResponseHeaders(answer.status(), bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    private Answer answer(String route, String method, Map<String, String> query, JSONObject posted) {
        if ("license".equals(route)) {
            return new Answer(401, new JSONObject().put("data", new JSONObject().put("error", "Licença não autorizada.")));
        }
        if (SIGN_IN.contains(route)) {
            return signIn(route, posted);
        }
        if ("integrations/maps".equals(route)) {
            return geocode(posted);
        }
        switch (method) {
            case "GET":
                return get(route, query);
            case "DELETE":
                return delete(route, posted);
            default:
                return store(route, postStatus(method, route), posted);
        }
    }

    // certificates/upload, a form with the A1 certificate (file "certificate", PKCS#12) and its "password": the certificate
    // is opened with the password and handed back, with its validity, in the relationships of invoice-settings
    private Answer certificate(String type, byte[] raw) {
        Map<String, byte[]> form = new HashMap<>();
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + type.replaceAll(".*boundary=", "")))) {
            int blank = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(blank, 0)));
            if (blank > 0 && name.find()) {
                form.put(name.group(1), part.substring(blank + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        String password = new String(form.getOrDefault("password", new byte[0]), StandardCharsets.UTF_8);
        X509Certificate x509;
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(form.getOrDefault("certificate", new byte[0])), password.toCharArray());
            x509 = (X509Certificate) store.getCertificate(store.aliases().nextElement());
        } catch (Exception e) {
            return new Answer(422, new JSONObject().put("message", "Certificado ou senha inválidos."));
        }
        JSONObject certificate = new JSONObject().put("id", 1).put("properties", new JSONObject()
                .put("content", Base64.getEncoder().encodeToString(form.get("certificate"))).put("pass", password)
                .put("is_valid", x509.getNotAfter().after(new Date()))
                .put("expiration_date", new SimpleDateFormat("yyyy-MM-dd").format(x509.getNotAfter())).put("deleted_at", JSONObject.NULL));
        JSONObject settings = objects.get("invoice-settings").getJSONObject("data");
        settings.put("relationships", settings.optJSONObject("relationships", new JSONObject()).put("certificate", new JSONObject().put("data", certificate)));
        return ok(201, certificate);
    }

    private Answer signIn(String route, JSONObject posted) {
        for (Entry entry : records(route)) {
            JSONObject held = entry.json();
            boolean match = held.length() > 1 && held.keySet().stream().filter(key -> !"data".equals(key))
                    .allMatch(key -> held.get(key).toString().equals(String.valueOf(posted.opt(key))));
            if (match) {
                return ok(200, held.opt("data"));
            }
        }
        return new Answer(401, new JSONObject().put("message", "auth".equals(route) ? "Código de login ou PIN inválido." : "Chave inválida."));
    }

    private Answer geocode(JSONObject posted) {
        JSONObject address = posted.optJSONObject("address", posted);
        String zip = address.optString("postal_code", address.optString("zip_code")).replaceAll("\\D", "");
        JSONArray found = new JSONArray();
        records("integrations/maps").stream().map(Entry::json)
                .filter(held -> !zip.isEmpty() && zip.equals(held.optString("zip_code").replaceAll("\\D", "")))
                .forEach(found::put);
        return ok(200, found);
    }

    private Answer get(String route, Map<String, String> query) {
        if (objects.containsKey(route)) {
            return new Answer(200, objects.get(route));
        }
        if (lists.containsKey(route) || query.containsKey("page")) {
            return page(records(route), query);
        }
        Entry item = item(route);
        if (item == null) {
            return notFound(route);
        }
        // one record of a route that is also read flat ("item": "flat" in data/record-forms.json): the record as held, with
        // its properties' fields also beside them
        JSONObject json = new JSONObject(item.json().toString());
        JSONObject form = recordForm(route.substring(0, route.lastIndexOf('/')));
        JSONObject properties = json.optJSONObject("properties");
        if ("flat".equals(form.optString("item")) && properties != null) {
            properties.keySet().stream().filter(field -> !json.has(field)).forEach(field -> json.put(field, properties.get(field)));
        }
        return ok(200, json);
    }

    private Answer page(List<Entry> records, Map<String, String> query) {
        long since = Long.parseLong(query.getOrDefault("updated_at", "0"));
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "100"));
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        List<JSONObject> changed = records.stream().filter(entry -> entry.stamp() >= since).map(Entry::json).toList();
        int total = changed.size();
        int from = Math.min(total, (page - 1) * perPage);
        int to = Math.min(total, from + perPage);
        JSONObject meta = new JSONObject().put("current_page", page).put("last_page", Math.max(1, (total + perPage - 1) / perPage))
                .put("per_page", perPage).put("from", from < to ? from + 1 : 0).put("to", to).put("total", total);
        return new Answer(200, new JSONObject().put("data", new JSONArray(changed.subList(from, to))).put("meta", meta));
    }

    // A new record on the route, or the held one it names updated with the posted fields
    // A POST answers 201 and a PUT 200, but on the routes that data/post-status.json lists ("*" stands for one segment;
    // a PUT's routes after "PUT ")
    private int postStatus(String method, String route) {
        JSONObject statuses = objects.getOrDefault("post-status", new JSONObject());
        for (String pattern : statuses.keySet()) {
            if (("POST".equals(method) ? route : method + " " + route).matches(pattern.replace("*", "[^/]+"))) {
                return statuses.getInt(pattern);
            }
        }
        return "POST".equals(method) ? 201 : 200;
    }

    private Answer store(String route, int status, JSONObject posted) {
        Entry held = find(route, posted);
        if (held == null) {
            if (posted.isNull("id")) {
                posted.put("id", records(route).size() + 1);
            }
            // the name under which the cloud answers a new record's id, where it isn't "id" (data/id-keys.json)
            String idKey = objects.getOrDefault("id-keys", new JSONObject()).optString(route, null);
            if (idKey != null) {
                posted.put(idKey, posted.get("id"));
            }
            JSONObject record = form(route, posted);
            records(route).add(new Entry(record, now()));
            return ok(status, record);
        }
        JSONObject record = new JSONObject(held.json().toString());
        JSONObject changes = form(item(route) == null ? route : route.substring(0, route.lastIndexOf('/')), posted.put("id", record.opt("id")));
        changes.keySet().forEach(key -> {
            if (record.opt(key) instanceof JSONObject fields && changes.get(key) instanceof JSONObject changed) {
                changed.keySet().forEach(field -> fields.put(field, changed.get(field)));
            } else {
                record.put(key, changes.get(key));
            }
        });
        return ok(status, replace(held, record));
    }

    // The form in which the cloud holds and answers a record posted to the route (data/record-forms.json): the posted
    // objects that "lists" names are one-item lists; with "relationships" the record is a resource {id, properties,
    // relationships}, each posted list or object that it names being a relationship {"data": resources} of that name
    private JSONObject form(String route, JSONObject posted) {
        JSONObject form = recordForm(route);
        for (Object field : form.optJSONArray("lists", new JSONArray())) {
            if (posted.opt(field.toString()) instanceof JSONObject single) {
                posted.put(field.toString(), new JSONArray().put(single));
            }
        }
        JSONObject names = form.optJSONObject("relationships");
        if (names == null || posted.has("properties")) {
            return posted;
        }
        JSONObject relationships = new JSONObject();
        for (String field : names.keySet()) {
            Object value = posted.remove(field);
            if (value instanceof JSONArray items) {
                JSONArray data = new JSONArray();
                items.forEach(item -> data.put(resource((JSONObject) item)));
                relationships.put(names.getString(field), new JSONObject().put("data", data));
            } else if (value instanceof JSONObject item) {
                relationships.put(names.getString(field), new JSONObject().put("data", resource(item)));
            }
        }
        return resource(posted).put("relationships", relationships);
    }

    private JSONObject recordForm(String route) {
        return objects.getOrDefault("record-forms", new JSONObject()).optJSONObject(route, new JSONObject());
    }

    private JSONObject resource(JSONObject fields) {
        return new JSONObject().put("id", fields.isNull("id") ? itemIds.incrementAndGet() : fields.get("id")).put("properties", fields);
    }

    private Answer delete(String route, JSONObject posted) {
        Entry held = find(route, posted);
        if (held == null) {
            return notFound(route);
        }
        JSONObject record = new JSONObject(held.json().toString());
        record.optJSONObject("properties", record).put("deleted_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        return ok(200, replace(held, record));
    }

    // The record stays in its list with a new stamp, so the next page of changes carries it
    private JSONObject replace(Entry held, JSONObject record) {
        List<Entry> list = lists.values().stream().filter(records -> records.contains(held)).findFirst().orElseThrow();
        list.remove(held);
        list.add(new Entry(record, now()));
        return record;
    }

    // The held record a call names: route "list/<id>", or the "id"/"unique_id" of the body on the route's list
    private Entry find(String route, JSONObject posted) {
        Entry item = item(route);
        String id = id(posted);
        if (item == null && !id.isEmpty()) {
            item = records(route).stream().filter(entry -> id.equals(id(entry.json()))).findFirst().orElse(null);
        }
        return item;
    }

    // The held record at route "list/<id>"
    private Entry item(String route) {
        int slash = route.lastIndexOf('/');
        if (slash < 0 || !lists.containsKey(route.substring(0, slash))) {
            return null;
        }
        String id = route.substring(slash + 1);
        return lists.get(route.substring(0, slash)).stream().filter(entry -> id.equals(id(entry.json()))).findFirst().orElse(null);
    }

    private static String id(JSONObject json) {
        return json.isNull("id") ? json.optString("unique_id") : json.get("id").toString();
    }

    private List<Entry> records(String route) {
        return lists.computeIfAbsent(route, key -> new CopyOnWriteArrayList<>());
    }

    private static Answer ok(int status, Object data) {
        return new Answer(status, new JSONObject().put("data", data == null ? JSONObject.NULL : data));
    }

    private static Answer notFound(String route) {
        return new Answer(404, new JSONObject().put("message", "Rota sem registro: " + route));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
