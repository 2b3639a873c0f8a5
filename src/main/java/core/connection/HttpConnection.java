/*
 * Adapts one HttpExchange to the Connection contract as a non-persistent connection. run reads the
 * request body and headers and builds a JSON envelope. The path becomes the type, the HTTP method
 * the action, the first value of each header the header, and the body parsed as JSON the data. It
 * hands that envelope to a Messenger. send turns reply JSON into an HTTP response. A 206 status
 * opens a streamed body that carries one line per push until a non-206 reply writes its line and
 * closes it.
 */
package core.connection;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.system.FormatUtils;
import config.AppConfig;
import core.messaging.Messenger;
import org.apache.pdfbox.io.IOUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpConnection implements Connection, Runnable {

    private static final Logger LOG = LoggerFactory.getLogger("http");

    private final HttpExchange exchange;
    private final String id;
    private long lastActivity;
    private int counter;
    private JSONObject message;
    private OutputStream streaming;

    /**
     * No thread is started and resetActivity is not called, so lastActivity stays 0 until
     * something resets it.
     */
    public HttpConnection(HttpExchange exchange) {
        this.exchange = exchange;
        this.id = FormatUtils.randomUuid();
    }

    @Override
    public String getId(){
        return this.id;
    }

    @Override
    public long getLastActivity(){
        return this.lastActivity;
    }

    @Override
    public int nextCounter(){
        this.counter++;
        return this.counter;
    }

    @Override
    public boolean isPersistent(){
        return false;
    }

    @Override
    public void resetActivity(){
        this.lastActivity = System.currentTimeMillis();
        this.counter = 0;
    }

    @Override
    public void setMessage(JSONObject message){
        this.message = message;
    }

    @Override
    public JSONObject getMessage(){
        return this.message;
    }

    @Override
    public Socket getSocket(){
        try {
            // Opens a new outbound socket to the client host on the configured HTTP port. Any
            // failure returns an unconnected Socket instead of throwing.
            return new Socket(resolveClientHost(), AppConfig.httpPort);
        } catch (Exception e){
            return new Socket();
        }
    }

    @Override
    public void close(){
        this.exchange.close();
        this.onClosed();
    }

    /**
     * Lookup failures and empty host names both fall back to the text "undefined ip".
     */
    private String resolveClientHost() {
        String host = null;
        try {
            host = FormatUtils.normalizeLoopback(this.exchange.getRemoteAddress().getHostName());
        }catch (Exception ignore){ }
        if(FormatUtils.isEmptyText(host)) {
            host = "undefined ip";
        }
        return host;
    }

    @Override
    public void run(){
        try {
            byte[] data = IOUtils.toByteArray(this.exchange.getRequestBody());
            JSONObject headers = new JSONObject();
            this.exchange.getRequestHeaders().forEach((k, v)->{
                // Headers with several values keep only the first one. Empty names and empty value
                // lists are dropped.
                if(!FormatUtils.isEmptyText(k) && !v.isEmpty()) {
                    headers.put(k, v.get(0));
                }
            });
            JSONObject dataAsJSON = new JSONObject();
            try {
                String dataAsText = new String(data, StandardCharsets.UTF_8);
                // A blank or whitespace-only body, or one that is not valid JSON, leaves data as
                // an empty object and does not abort the request.
                if(!FormatUtils.isEmptyText(dataAsText) && !FormatUtils.isEmptyText(dataAsText.trim())) {
                    dataAsJSON = new JSONObject(dataAsText);
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // Only the first slash is removed, so a POST to /order/items gives type "order/items"
            // and action "POST".
            String route = this.exchange.getRequestURI().getPath().replaceFirst("/", "");
            String method = this.exchange.getRequestMethod();

            String object = new JSONObject()
                    .put("type", route)
                    .put("action", method)
                    .put("header", headers)
                    .put("data", dataAsJSON)
                    .toString();

            new Messenger(this, object);
            LOG.info(String.format("%15s ▼ %s", resolveClientHost(), object));
        } catch (Exception e) {
            // An error here closes the exchange without sending a response.
            e.printStackTrace();
            close();
        }
    }

    @Override
    public synchronized void send(String text) throws Exception {
        JSONObject json = new JSONObject(text);
        int status = json.optInt("status");
        // Only the "data" object of the reply is sent as the body. status and any other fields
        // become headers or are dropped.
        byte[] bytes = json.optJSONObject("data", new JSONObject()).toString().getBytes(StandardCharsets.UTF_8);
        // 206 pushes (progress, prompts) stream one line each in a single response, ended by the final reply
        if (status == 206 || this.streaming != null) {
            if (this.streaming == null) {
                this.exchange.getResponseHeaders().set("Content-Type", "application/json");
                this.exchange.sendResponseHeaders(206, 0);
                this.streaming = this.exchange.getResponseBody();
            }
            this.streaming.write(bytes);
            this.streaming.write('\n');
            this.streaming.flush();
            if (status != 206) {
                this.streaming.close();
            }
            LOG.info(String.format("%15s ▲ %s", resolveClientHost(), text));
            return;
        }
        this.exchange.getResponseHeaders().set("Content-Type", "application/json");
        // For 204, and for any empty body, a length of -1 tells HttpExchange that there is no
        // body. A 200 with data {} sends the two bytes "{}" with length 2.
        if (status == 204) {
            bytes = new byte[0];
        }
        this.exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream outputStream = this.exchange.getResponseBody();
        outputStream.write(bytes);
        outputStream.close();
        LOG.info(String.format("%15s ▲ %s", resolveClientHost(), text));
    }
}
