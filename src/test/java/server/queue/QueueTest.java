package server.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import config.AppConfig;
import core.data.mongo.JobRepository;
import core.queue.handlers.JobHandler;
import core.queue.model.JobOptions;
import core.queue.model.QueueJob;
import core.update.Updater;
import support.Server;

/** The job queue and its monitoring routes: what a route queues reaches the cloud; queues, jobs and logs are listed. */
class QueueTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    @Test
    void recordQueuedByARouteReachesTheCloudAndItsExchangeIsLogged() throws Exception {
        String id = UUID.randomUUID().toString();
        assertEquals(201, Server.call("POST", "private/print-point", new JSONObject().put("unique_id", id).put("name", "Cozinha fila")).status());
        // sent on its first attempt, after the jobs queued before it
        for (int i = 0; i < 240 && !Server.cloud("print-point").toString().contains(id); i++) {
            Thread.sleep(500);
        }
        assertTrue(Server.cloud("print-point").toString().contains(id), "registro enviado à nuvem");

        JSONArray logs = Server.call("GET", "private/log", new JSONObject().put("page", 1).put("per_page", 100)
                .put("filter", new JSONObject().put("types", new JSONArray().put("api")).put("status", new JSONArray().put("201"))))
                .body().getJSONArray("data");
        assertTrue(logs.toString().contains(id), "troca com a nuvem registrada");
        JSONObject log = logs.getJSONObject(0);
        assertEquals(log.getString("_id"), Server.call("SHOW", "private/log/" + log.getString("_id"), new JSONObject()).body().getString("_id"));
        assertEquals(404, Server.call("SHOW", "private/log/nenhum", new JSONObject()).status());
    }

    @Test
    void waitingJobsAreCountedAndListedByQueueAndDate() throws Exception {
        QueueJob job = new QueueJob();
        JobOptions options = new JobOptions();
        options.setDisplayName("core.jobs.api.PrintPointUpdateJob");
        options.setHandler(JobHandler.class.getName());
        job.setPayload(options);
        job.setQueue("invoice");
        job.setAvailableAt(String.valueOf(System.currentTimeMillis() + 3_600_000)); // not due: stays queued
        new JobRepository().saveJob(job.initialize());
        try {
            JSONArray queues = Server.call("GET", "private/jobs", new JSONObject()).body().getJSONArray("data");
            assertEquals(7, queues.length());
            JSONObject invoice = find(queues, "name", "invoice");
            assertTrue(invoice.getDouble("jobs") >= 1, invoice.toString());

            assertTrue(list(new JSONObject().put("queues", List.of("invoice"))).contains(job.getId()));
            assertTrue(!list(new JSONObject().put("queues", List.of("pos"))).contains(job.getId()));
            assertTrue(!list(new JSONObject().put("queues", List.of("invoice")).put("from", "2999-01-01")).contains(job.getId()));
        } finally {
            new JobRepository().deleteJob(job);
        }
    }

    @Test
    void queuesListTheirSettingsAndTheEnabledJobTypes() throws Exception {
        JSONObject reply = Server.call("GET", "private/queues", new JSONObject()).body();
        assertEquals("fail", find(reply.getJSONArray("data"), "name", "pos").getString("fallback"));
        assertEquals("Envio de Pedido KDS", find(reply.getJSONArray("jobs_config"), "path", "core.jobs.api.KdsStoreJob").getString("alias"));
        assertTrue(!reply.getJSONArray("jobs_config").toString().contains("core.jobs.api.ConsignedIndexJob"), "tipos desativados ficam fora");
    }

    @Test
    void updateViewAndRemoteAccess() throws Exception {
        assertEquals("Atualização automática desativada", Server.socket("update", new JSONObject()).body().getString("message"));
        for (int i = 0; i < 20; i++) { // over HTTP the Updater's push races the reply: the reply is the last line, every time
            List<JSONObject> lines = Server.stream("POST", "update", new JSONObject());
            assertEquals("Atualização automática desativada", lines.get(lines.size() - 1).getString("message"));
        }
        assertEquals("Aplicativo não conectado.", Server.call("POST", "update", new JSONObject().put("app_id", 999)).body().getString("message"));

        assertEquals("open view", Server.call("GET", "view", new JSONObject()).body().getString("message"));
        assertEquals(201, Server.call("POST", "view", new JSONObject()).status());
        assertEquals(422, Server.call("POST", "view", new JSONObject().put("permission_admin", true)).status());
    }

    // The Updater run in this JVM against a local manifest (latest.yml beside its installer)
    @Test
    void updateKeepsAnInstallerOnlyWhenItsSha512IsTheManifests() throws Exception {
        byte[] installer = "instalador".getBytes(StandardCharsets.UTF_8);
        String sha512 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(installer));
        String[] manifest = {"version: 999.0.0\npath: cpserver-setup-test.exe\nsha512: " + sha512 + "\n"};
        HttpServer cdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cdn.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".yml") ? manifest[0].getBytes(StandardCharsets.UTF_8) : installer;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cdn.start();
        String previous = AppConfig.updateManifestUrl;
        AppConfig.updateManifestUrl = "http://127.0.0.1:" + cdn.getAddress().getPort() + "/latest.yml";
        try {
            new Updater(() -> { }).join();
            assertTrue(Updater.getStatus().startsWith("Versão 999.0.0 baixada em"), Updater.getStatus());
            manifest[0] = manifest[0].replace(sha512, Base64.getEncoder().encodeToString(new byte[64]));
            new Updater(() -> { }).join();
            assertEquals("Falha ao verificar atualizações: instalador não confere com o sha512 do manifesto", Updater.getStatus());
        } finally {
            AppConfig.updateManifestUrl = previous;
            cdn.stop(0);
            Files.deleteIfExists(Paths.get("cpserver-setup-test.exe"));
        }
    }

    private static String list(JSONObject filter) throws Exception {
        return Server.call("GET", "private/job/list", new JSONObject().put("page", 1).put("per_page", 1000).put("filter", filter))
                .body().getJSONArray("data").toString();
    }

    private static JSONObject find(JSONArray items, String key, String value) {
        for (int i = 0; i < items.length(); i++) {
            if (value.equals(items.getJSONObject(i).optString(key))) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError(value + " ausente em " + items);
    }
}
