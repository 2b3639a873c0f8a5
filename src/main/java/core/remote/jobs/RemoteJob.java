/*
 * Base for the remote credit and sale jobs: it holds the integration settings and performs the
 * HTTP exchange they all share. Subclasses call send with a JSON body, or fetch for a request
 * without one. Both return the parsed response only on success; otherwise they throw
 * IntegrationException with the best message available, so a subclass's run can treat any return
 * as success.
 */
package core.remote.jobs;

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

abstract class RemoteJob<T> extends ApiJob implements BaseJob<T> {
    @SerializedName("tap_settings")
    PosIntegration settings;

    RemoteJob(PosIntegration settings, String route, String method){
        // HTTP_OK goes to ApiJob as the expected status, and send later checks the response code
        // against getExpectedStatuses.
        super(route, method, HttpURLConnection.HTTP_OK);
        this.settings = settings;
    }

    @Override
    public String getSource() {
        return settings.getSource();
    }

    JSONObject send(String postParams) throws IntegrationException {
        HttpURLConnection con = null;
        Integer resCode = null;

        JSONObject res = null;

        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("token", settings.getToken());

            con = openConnectionWithHeaders(settings.getUrl(), postParams, headers);
            resCode = con.getResponseCode();
            String response = readAndLog(con, resCode, postParams);

            if (response != null) {
                res = new JSONObject(response);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();

            // If the failure came after the connection opened but before the status was read, one
            // more read is tried so the error message can include the status code.
            if(con != null && resCode == null) {
                try {
                    resCode = con.getResponseCode();
                }
                catch (Exception ex2){
                    ex2.printStackTrace();
                }
            }

            // Any transport or parse failure is wrapped here, so callers only ever see
            // IntegrationException; the message names the source and adds the status code when it
            // is known.
            throw new IntegrationException(String.format("Erro de comunicação com a integração %s" + (resCode == null ? "" : " (" + resCode + ")" ) + ".", settings.getSource()));
        }

        // Success needs all three: an expected status, a body that parses, and "success" set to
        // true in that body.
        if(getExpectedStatuses().contains(resCode) && res != null && JsonUtils.getJSONBooleanValue(res, "success")){
            return res;
        }

        // For the failure message, the body's "info" is tried first, then its "error", and only
        // then a generic text with the source and status code.
        String message = null;
        if(res != null){
            message = JsonUtils.getJSONString(res, "info");
            if(message == null)
                message = JsonUtils.getJSONString(res, "error");
        }

        if(message == null)
            message = String.format("Erro no retorno da integração  %s (%s).", settings.getSource(), resCode);

        throw new IntegrationException(message);
    }

    JSONObject fetch() throws IntegrationException {
        return send(null);
    }
}
