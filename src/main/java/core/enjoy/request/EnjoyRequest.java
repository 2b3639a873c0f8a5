/*
 * Shared base for the Enjoy API jobs: each subclass passes an rfid route template and a tab route
 * template, and setSettings picks one by the device's registration mode. Requests send the token
 * as an x-api-key header to a base URL extended by the bar id. parseResponse sends a body through
 * executeRequest and returns the raw reply only for an expected status with no error field;
 * otherwise it throws an IntegrationException.
 */
package core.enjoy.request;

import core.beerpass.net.PosIntegration;
import core.integration3.IntegrationException;
import core.integration3.tap.TapApiJob;
import app.system.FormatUtils;
import app.system.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

abstract class EnjoyRequest<T> extends TapApiJob<T> {
    private final String rfidPath;

    private final String tabPath;

    /**
     * Default accepted statuses are 200, 201, 202 and 204; subclasses that must tolerate 404 use
     * the other constructor.
     */
    EnjoyRequest(final String rfidPath, final String tabPath, final String method) {
        this(rfidPath, tabPath, method, new Integer[]{
                200,
                201,
                202,
                204});
    }

    EnjoyRequest(final String rfidPath, final String tabPath, final String method, final Integer[] expectedStatuses) {
        super(rfidPath, method, expectedStatuses);
        this.rfidPath = rfidPath;
        this.tabPath = tabPath;
    }

    @Override
    public T setSettings(PosIntegration positionDevice) {

        var result = super.setSettings(positionDevice);

        // Subclasses format getRoute inside run, so this choice must be made before run, or the
        // rfid template given to the super constructor stays in use.
        if(positionDevice.isNotTabRegistration()){
            setRoute(rfidPath);
        } else {
            setRoute(tabPath);
        }

        return result;

    }

    @Override
    protected Map<String, String> buildHeaders() {
        var headers = new HashMap<String, String>();
        headers.put("x-api-key", settings.getToken());

        return headers;
    }

    @Override
    protected String getBaseUrl() {
        // Bar id plus a trailing slash are appended, so each relative route resolves under that
        // bar.
        return super.getBaseUrl() + settings.getBarId() + "/";
    }

    String parseResponse(final String jsonString) throws IntegrationException {
        Map<String, String> result = executeRequest(jsonString);

        final Integer statusCode = FormatUtils.parseIntegerOrNull(result.get("status"));
        final String responseString = result.get("response");
        JSONObject responseBody = null;
        try {
            responseBody = new JSONObject(responseString);
        } catch (Exception errParsingRaw) {
            // response is not a JSON object
        }

        var errorMessage = FormatUtils.isNull(responseBody) ?
                null :
                JsonUtils.getJSONString(responseBody, "error");

        // Success needs both an expected status and an empty error field; a body that is not JSON
        // counts as having no error.
        if (getExpectedStatuses().contains(statusCode)
                && FormatUtils.isEmptyText(errorMessage)) {
            return responseString;
        }

        // Falls back to the HTTP status as the code, and to a generic message with alias and code
        // when the body gave none.
        var errorCode = FormatUtils.isNull(responseBody) ? null : responseBody.optString("errorCode");
        if (FormatUtils.isEmptyText(errorCode)) {
            errorCode = FormatUtils.integerToStringOrNull(statusCode);
        }

        if (FormatUtils.isEmptyText(errorMessage)) {
            errorMessage = String.format(
                    "Erro no retorno da integração  %s (%s).",
                    getAlias(),
                    errorCode);
        }

        throw new IntegrationException(errorMessage);
    }

    String fetchResponse() throws IntegrationException {
        return parseResponse (null);
    }
}
