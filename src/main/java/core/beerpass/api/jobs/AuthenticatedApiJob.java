/*
 * Base for the token-authenticated jobs: it holds the integration settings, and its sendRequest
 * opens the connection with a token header, reads the body and parses it into a JSONObject. A call
 * succeeds only when three things hold: the status is one of the expected ones (HTTP 200, fixed in
 * the constructor), a body came back, and its success flag is true. Anything else becomes an
 * IntegrationException. Subclasses fix their route and method in the constructor, then call
 * sendRequest or fetchJson from run and read fields from the returned object.
 */
package core.beerpass.api.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.JsonUtils;
import core.beerpass.net.PosIntegration;
import core.integration3.IntegrationException;
import core.jobs.BaseJob;
import core.jobs.api.ApiJob;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

abstract class AuthenticatedApiJob<T> extends ApiJob implements BaseJob<T> {

    /**
     * Serialized by Gson under tap_settings; it supplies the token, URL and source name used on
     * every request.
     */
    @SerializedName("tap_settings")
    PosIntegration config;

    AuthenticatedApiJob(PosIntegration pos, String route, String method) {
        super(route, method, HttpURLConnection.HTTP_OK);
        this.config = pos;
    }

    @Override
    public String getSource() {
        return config.getSource();
    }

    /**
     * A null input sends no body, which is how fetchJson issues plain reads.
     */
    JSONObject sendRequest(String input) throws IntegrationException {

        JSONObject json = null;
        HttpURLConnection conn = null;
        Integer responseCode = null;

        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("token", config.getToken());

            conn = openConnectionWithHeaders(config.getUrl(), input, headers);

            responseCode = conn.getResponseCode();
            String output = readAndLog(conn, responseCode, input);
            if (output != null) {
                json = new JSONObject(output);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // If the failure came after the connection opened but before the status was read, one
            // more read is tried so the message can include the status; a failure there is only
            // printed.
            if (conn != null && responseCode == null) {
                try {
                    responseCode = conn.getResponseCode();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // Every exception from the try block, including a malformed body that fails to parse,
            // ends here as an IntegrationException naming the source and, when known, the status,
            // e.g. ending in (500).
            throw new IntegrationException(String.format("Erro de comunicação com a integração %s" + (responseCode == null ? "" : " (" + responseCode + ")") + ".", config.getSource()));
        }

        // responseCode is always set when this is reached, because any failure before it would
        // have thrown above.
        if (!getExpectedStatuses().contains(responseCode) || json == null || !JsonUtils.getJSONBooleanValue(json, "success")) {
            String info = null;
            // The server's info text is preferred, then its error text, then a generic message
            // with source and status.
            if (json != null) {
                info = JsonUtils.getJSONString(json, "info");
                if (info == null) {
                    info = JsonUtils.getJSONString(json, "error");
                }
            }
            if (info == null) {
                info = String.format("Erro no retorno da integração  %s (%s).", config.getSource(), responseCode);
            }
            throw new IntegrationException(info);
        }

        return json;
    }

    JSONObject fetchJson() throws IntegrationException {
        return sendRequest(null);
    }

}
