package server.customer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import support.Server;

/** Records seeded in the cloud stand-in and brought to the server by its own sync route, as the ERP's changes arrive. */
final class Cloud {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private Cloud() {
    }

    static void put(String route, JSONObject record) throws Exception {
        HTTP.send(HttpRequest.newBuilder(URI.create(Server.CLOUD + route)).POST(HttpRequest.BodyPublishers.ofString(record.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Runs the sync route until the server holds what the check looks for (a sync already running is waited for). */
    static void syncUntil(BooleanSupplier stored) throws Exception {
        for (int i = 0; i < 60 && !stored.getAsBoolean(); i++) {
            Server.call("POST", "sync", new JSONObject());
            Thread.sleep(500);
        }
        if (!stored.getAsBoolean()) {
            throw new AssertionError("the sync did not bring the record");
        }
    }

    /** Waits for the job queue (one job at a time, a failing one retried first) to upload a record whose field has the value. */
    static JSONObject uploaded(String route, String field, Object value) throws Exception {
        JSONArray records = new JSONArray();
        for (int i = 0; i < 240; i++) {
            records = Server.cloud(route);
            for (int j = 0; j < records.length(); j++) {
                if (String.valueOf(value).equals(String.valueOf(records.getJSONObject(j).opt(field)))) {
                    return records.getJSONObject(j);
                }
            }
            Thread.sleep(500);
        }
        throw new AssertionError("nothing uploaded to " + route + " with " + field + "=" + value + ": " + records);
    }
}
