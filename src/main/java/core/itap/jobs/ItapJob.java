/*
 * Base for the jobs: it holds the integration settings and sends each request to the settings URL
 * with the token header. executeRequest returns the parsed reply only when the status is expected,
 * the body parses as JSON, and its success flag is true. Every other outcome throws
 * IntegrationException with the most specific message available. Subclasses build the route and
 * body, call executeRequest or executeRequestWithoutBody from run, and read the returned object.
 */
package core.itap.jobs;

import com.google.gson.annotations.SerializedName;

import core.beerpass.net.PosIntegration;
import core.integration3.IntegrationException;
import core.jobs.BaseJob;
import core.jobs.api.ApiJob;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.system.JsonUtils;

abstract class ItapJob<T> extends ApiJob implements BaseJob<T> {

    @SerializedName("tap_settings")
    PosIntegration tapSettings;

    ItapJob(PosIntegration tapSettings, String route, String type) {
        super(route, type, HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_NO_CONTENT);

        this.tapSettings = tapSettings;
    }

    @Override
    public String getSource() {
        return tapSettings.getSource();
    }

    JSONObject executeRequest(String jsonPost) throws IntegrationException {
        JSONObject jsonReturn = null;

        HttpURLConnection connection = null;
        Integer responseCode = null;
        try {
            Map<String, String> headers = new HashMap<>();

            headers.put("token", tapSettings.getToken());

            connection = openConnectionWithHeaders(tapSettings.getUrl(), jsonPost, headers);

            responseCode = connection.getResponseCode();
            String responseText = readAndLog(connection, responseCode, jsonPost);

            if (responseText != null) {
                jsonReturn = new JSONObject(responseText);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // If the failure happened after the connection opened but before the status was read,
            // the status is fetched once more so the message can include it, for example ending in
            // (500).
            if (connection != null && responseCode == null) {
                try {
                    responseCode = connection.getResponseCode();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            throw new IntegrationException(String.format("Erro de comunicação com a integração %s" + (responseCode == null ? "" : " (" + responseCode + ")") + ".", tapSettings.getSource()));
        }

        // A null response text leaves jsonReturn null, so the check fails even when the status is
        // expected.
        if (getExpectedStatuses().contains(responseCode) && jsonReturn != null && JsonUtils.getJSONBooleanValue(jsonReturn, "success")) {
            return jsonReturn;
        }

        String errorMessage = null;

        if (jsonReturn != null) {
            // The error message prefers info, then error, then a generic text naming the source
            // and status.
            errorMessage = JsonUtils.getJSONString(jsonReturn, "info");

            if (errorMessage == null) {
                errorMessage = JsonUtils.getJSONString(jsonReturn, "error");
            }
        }

        if (errorMessage == null) {
            errorMessage = String.format("Erro no retorno da integração  %s (%s).", tapSettings.getSource(), responseCode);
        }

        throw new IntegrationException(errorMessage);
    }

    JSONObject executeRequestWithoutBody() throws IntegrationException {
        return executeRequest(null);
    }
}
