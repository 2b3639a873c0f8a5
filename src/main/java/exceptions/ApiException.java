package exceptions;

import core.messaging.Response;
import org.json.JSONObject;

/**
 * An error that ends a request with its status code and message (and optional data).
 */
public class ApiException extends Exception {

    private final int code;
    private final JSONObject data;

    public ApiException(int code, String message) {
        this(code, message, null);
    }

    public ApiException(int code, String message, JSONObject data) {
        super(message);
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public int getStatusCode() {
        return code;
    }

    public JSONObject getData() {
        return data;
    }

    public Response getResponse() {
        return data == null ? new Response(code, getMessage()) : new Response(code, getMessage(), data);
    }
}
