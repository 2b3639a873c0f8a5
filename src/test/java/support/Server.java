package support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cloud.CloudStandIn;
import config.AppConfig;
import mongo.MongoStandIn;

/**
 * The server as the README starts it: the MongoDB and cloud stand-ins (in this JVM, on the ports that the root's
 * server.ini names), the Realtime Database stand-in (npm firebase-server, installed by {@code npm ci} in stubs/firebase,
 * on the port of the credentials that the cloud stand-in serves) and {@code java main.CPServerMain} in the project's root,
 * signed in with the stand-in's login code and PIN, which runs the catalogue sync. One server for the whole test run; its log is target/server-test.log.
 * The tests' own DAOs reach the same database.
 */
public final class Server {

    public static final String URL = "http://localhost:" + AppConfig.httpPort + "/";
    public static final String CLOUD = "http://localhost:8090" + CloudStandIn.BASE;
    /** The Realtime Database stand-in's REST API, for the tests acting as the devices on its other side. */
    public static final String REALTIME = "http://localhost:9000/";

    /**
     * The server process's environment, fixed at start: the weight on the stand-in scales (stubs/native/scales), in grams,
     * and the shop's time zone (the NF-e dates carry its offset, which the schemas want as -03:00, never the "Z" of UTC).
     */
    public static final Map<String, String> ENV = Map.of("SCALE_WEIGHT", "1234", "TZ", "America/Sao_Paulo");

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Process process;

    private Server() {
    }

    /** A reply of the server: the HTTP status and the body (the reply's "data"). */
    public record Reply(int status, JSONObject body) {
    }

    public static synchronized void start() throws Exception {
        AppConfig.dbHost = "localhost";
        AppConfig.dbPort = 27017;
        if (process != null) {
            return;
        }
        MongoStandIn.start("localhost", 27017);
        CloudStandIn.start(Paths.get("stubs/cloud/data"), 8090);
        Process realtime = new ProcessBuilder("stubs/firebase/node_modules/.bin/firebase-server", "-e", "-p", "9000", "-s", "owner",
                "-n", "localhost:9000").redirectErrorStream(true).redirectOutput(new File("target/firebase-test.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(realtime::destroyForcibly));
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        ProcessBuilder builder = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Djna.library.path=target/native",
                "-cp", "target/classes:target/lib/*", "main.CPServerMain", "-notUpdate")
                .redirectErrorStream(true).redirectOutput(new File("target/server-test.log"));
        builder.environment().putAll(ENV);
        process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; ; i++) {
            try {
                call("GET", "ping", new JSONObject());
                break;
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(300);
            }
        }
        assertEquals(201, call("POST", "auth", new JSONObject().put("login_code", "123456").put("pin", "1234")).status());
    }

    /** Sends a request as the apps do: the route as the path, the data as a JSON body (also on GET). */
    public static Reply call(String method, String route, JSONObject data) throws Exception {
        HttpResponse<String> response = send(method, route, data);
        String body = response.body();
        return new Reply(response.statusCode(), body.isBlank() ? new JSONObject() : new JSONObject(body));
    }

    /** Sends a request whose reply streams 206 pushes (prompts, progress) before the last one: the data of each line. */
    public static List<JSONObject> stream(String method, String route, JSONObject data) throws Exception {
        return send(method, route, data).body().lines().map(JSONObject::new).toList();
    }

    private static HttpResponse<String> send(String method, String route, JSONObject data) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(URL + route))
                .timeout(Duration.ofSeconds(60))
                .header("Company", "1")
                .method(method, HttpRequest.BodyPublishers.ofString(data.toString()))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Sends a request over the socket API, as the POS apps do where a route streams 206 pushes: the final reply. */
    public static Reply socket(String type, JSONObject data) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", AppConfig.port)) {
            socket.getOutputStream().write(("GET / GENERIC/1.0\r\n\r\n" + new JSONObject().put("type", type).put("action", "post")
                    .put("data", data) + "\n").getBytes(StandardCharsets.UTF_8));
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            while (true) {
                StringBuilder length = new StringBuilder();
                for (int c = in.read(); c != '|'; c = in.read()) {
                    length.append((char) c);
                }
                char[] text = new char[Integer.parseInt(length.toString())]; // the length counts characters
                for (int read = 0; read < text.length; ) {
                    read += in.read(text, read, text.length - read);
                }
                JSONObject reply = new JSONObject(new String(text));
                if (reply.getInt("status") != 206 && reply.getInt("status") != 999) { // 999: heartbeat
                    return new Reply(reply.getInt("status"), reply.getJSONObject("data"));
                }
            }
        }
    }

    /** The records that the server sent to the cloud stand-in under a route (its job queue's uploads). */
    public static JSONArray cloud(String route) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(CLOUD + route + "?per_page=1000"))
                .GET().build(), HttpResponse.BodyHandlers.ofString());
        return response.statusCode() == 200 ? new JSONObject(response.body()).optJSONArray("data", new JSONArray())
                : new JSONArray();
    }
}
