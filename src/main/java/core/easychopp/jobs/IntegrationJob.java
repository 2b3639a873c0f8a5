/*
 * Shared base for the jobs in this package. It holds the integration settings, reports their
 * source, and provides encodeParam, the request path each job's run goes through. encodeParam adds
 * an MD5 key, built from the settings token concatenated with a document number, plus the
 * configured user e-mail to the JSON payload. It then sends the payload to the settings URL and
 * parses the reply. Success requires an expected status, a parsed body and a true "stIntegracao"
 * flag; anything else throws IntegrationException carrying the best message available.
 */
package core.easychopp.jobs;

import com.google.gson.annotations.SerializedName;

import app.system.FormatUtils;
import app.system.JsonUtils;
import config.AppConfig;
import core.beerpass.net.PosIntegration;
import core.integration3.IntegrationException;
import core.jobs.BaseJob;
import core.jobs.api.ApiJob;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

abstract class IntegrationJob<T> extends ApiJob implements BaseJob<T> {

    @SerializedName("tap_settings")
    PosIntegration settings;

    /**
     * When false, encodeParam adds a form-urlencoded Content-Type header. Subclasses that send
     * JSON set it to true in their constructors.
     */
    boolean jsonBody;

    IntegrationJob(PosIntegration settings, String route, String method) {
        // HTTP 200 is registered as the expected status that encodeParam checks replies against.
        super(route, method, HttpURLConnection.HTTP_OK);
        this.settings = settings;
    }

    @Override
    public String getSource() {
        return settings.getSource();
    }

    JSONObject encodeParam(String documentNumber, String param) throws IntegrationException {
        int status = 0;
        Exception ex0 = null;
        JSONObject json = null;
        HttpURLConnection connection = null;
        try {
            Map<String, String> headers = new HashMap<>();
            if (!jsonBody)
                headers.put("Content-Type", "application/x-www-form-urlencoded");

            // A null param starts from an empty object, so only the key and the e-mail are sent.
            JSONObject data = param == null ? new JSONObject() : new JSONObject(param);
            // Example: token "abc" with document "123" hashes the string "abc123". A null document
            // joins as the text "null" under string concatenation.
            data.put("key", FormatUtils.md5Hex(settings.getToken() + documentNumber));
            data.put("dsEmailUsuario", AppConfig.userEmail);

            String params = data.toString();
            connection = openConnectionWithHeaders(settings.getUrl(), params, headers);
            status = connection.getResponseCode();
            String response = readAndLog(connection, status, params);
            if (response != null)
                json = new JSONObject(response);
        } catch (Exception iex) {
            iex.printStackTrace();
            ex0 = iex;
            // If the failure happened after connecting but before the status was read, the status
            // is read here so the error message can include it.
            if (status == 0 && connection != null) {
                try {
                    status = connection.getResponseCode();
                } catch (IOException iex2) {
                    iex2.printStackTrace();
                }
            }
        }

        // Any one of these three conditions fails the call: a status outside the expected set, a
        // body that did not parse, or a false stIntegracao value.
        if (!getExpectedStatuses().contains(status) || json == null || !JsonUtils.getJSONBooleanValue(json, "stIntegracao")) {
            String msg = null;
            if (json != null)
                msg = JsonUtils.getJSONString(json, "dsError");
            if (msg == null || msg.isEmpty())
                msg = String.format("Erro no retorno da integração  %s (%s).", settings.getSource(), status);
            // A caught exception replaces any server message with a communication error that shows
            // the status; the status is 0 if none was ever read.
            if (ex0 != null)
                msg = String.format("Erro de comunicação com a integração %s (%d).", settings.getSource(), status);
            throw new IntegrationException(msg);
        }
        return json;
    }
}
