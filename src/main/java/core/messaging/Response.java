package core.messaging;

import org.json.JSONObject;

/**
 * A reply to a client: the status code and its data ({"message": ...} for a text reply),
 * sent as {"status", "data"[, "header", "ended"]} by Response.toEncodedString().
 */
public class Response {

    private final int status;
    private final JSONObject body;
    private JSONObject headers;
    private boolean ended;

    public Response(int status, String message) {
        this(status, message, new JSONObject());
    }

    public Response(int status, JSONObject body) {
        this.status = status;
        this.body = body == null ? new JSONObject() : body;
    }

    public Response(int status, String message, JSONObject data) {
        this(status, new JSONObject(data == null ? "{}" : data.toString()).put("message", message));
    }

    public int getStatus() {
        return status;
    }

    public JSONObject getBody() {
        return body;
    }

    public void setHeaders(JSONObject headers) {
        this.headers = headers;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public String toEncodedString() {
        JSONObject json = new JSONObject().put("status", status).put("data", body);
        if (headers != null) {
            json.put("header", headers);
        }
        if (ended) {
            json.put("ended", true);
        }
        return json.toString();
    }
}
