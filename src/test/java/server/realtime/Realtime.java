package server.realtime;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.json.JSONTokener;

import support.Server;

/**
 * The other side of the server's Realtime Database (the stand-in's REST API): the smart POS terminal, the smart-menu
 * app, the password panel and the cloud's push write and read the nodes there; seeded cloud records are what they fetch.
 */
final class Realtime {

    // HTTP/1.1: the stand-in's websocket side takes an upgrade to HTTP/2 for its own and drops the request
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private Realtime() {
    }

    /** The node at a path ("a/b/c"), or null when there is none. */
    static JSONObject get(String path) throws Exception {
        Object value = new JSONTokener(send("GET", Server.REALTIME + path + ".json", null)).nextValue();
        return value instanceof JSONObject node ? node : null;
    }

    /** Writes a node (PUT) or merges fields into it (PATCH). */
    static void write(String method, String path, JSONObject node) throws Exception {
        send(method, Server.REALTIME + path + ".json", node);
    }

    /** Waits for the server to write a node at the path. */
    static JSONObject await(String path) throws Exception {
        return await(path, true);
    }

    /** Waits for the server to write (present) or remove a node at the path: the node, or null once it is gone. */
    static JSONObject await(String path, boolean present) throws Exception {
        for (int i = 0; i < 300; i++) {
            JSONObject node = get(path);
            if ((node != null) == present) {
                return node;
            }
            Thread.sleep(100);
        }
        throw new AssertionError((present ? "nada em " : "ainda há ") + path);
    }

    /** Adds a record to the cloud stand-in, as the ERP's changes arrive there. */
    static void cloud(String route, JSONObject record) throws Exception {
        send("POST", Server.CLOUD + route, record);
    }

    private static String send(String method, String url, JSONObject body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
