/*
 * Checked exception for integration failures, carrying an optional platform code and JSON payload;
 * the one-argument constructor leaves both null, and the two-argument one leaves only the payload
 * null.
 */
package core.integration;

import org.json.JSONObject;

public class IntegrationException extends Exception {

    private String platformCode;
    private JSONObject payload;

    public IntegrationException(final String message) {
        super(message);
    }

    public IntegrationException(final String id, final String message) {
        super(message);
        platformCode = id;
    }

    public IntegrationException(final String id, final String message, final JSONObject aux) {
        super(message);
        platformCode = id;
        payload = aux;
    }

    public String getPlatformCode() {
        return platformCode;
    }

    public JSONObject getPayload() {
        return payload;
    }
}
