/*
 * Keeps one shared client for a delivery API. It holds a bearer header, the polled merchant ids
 * and an absolute expiry time in static fields, and sends requests that carry them. onBeforeSync
 * fetches fresh credentials and fills that state, and requestWithAuth calls it whenever the header
 * is missing or expired. A 401, 403 or unset status code zeroes the expiry, so the next of at most
 * three attempts reauthenticates. Any other outcome returns the body or rethrows the caught error.
 */
package core.integration;

import functional.Filter;

import app.system.FormatUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class OpenDeliveryIntegration extends PedeProntoIntegration {
    private static OpenDeliveryIntegration instance;
    private static String authHeader;
    private static List<String> merchantIds;
    private static long tokenExpiry;

    public OpenDeliveryIntegration(String integrationId, String codMonitor) {
        super(integrationId, codMonitor);
    }

    /**
     * Later calls return the first instance unchanged, whatever arguments they pass.
     */
    public static OpenDeliveryIntegration getInstance4(String integrationId, String codMonitor) {
        if (instance == null) {
            synchronized (OpenDeliveryIntegration.class) {
                if (instance == null) {
                    instance = new OpenDeliveryIntegration(integrationId, codMonitor);
                    instance.startIfEnabled();
                }
            }
        }
        return instance;
    }

    @Override
    void onBeforeSync() throws Exception {
        JSONObject authData = requestAuthKeys();

        ArrayList<String> merchantIdsTemp = new ArrayList<>();
        authData.optJSONArray("merchant_ids").forEach(o -> merchantIdsTemp.add(o.toString()));
        merchantIds = merchantIdsTemp;

        authHeader = String.format("Bearer %s", authData.optString("access_token"));
        // The expiry is in epoch milliseconds: a REQUEST_DATE of 1,000,000 with expires_in of 3600
        // seconds gives 1,000,000 + 3,600,000 = 4,600,000.
        tokenExpiry = authData.optLong("REQUEST_DATE") + authData.optLong("expires_in") * 1000;
        JSONObject token = new JSONObject();
        // The stored access_token is the full header value with its Bearer prefix, and expires_in
        // is the absolute expiry, not a duration.
        token.put("access_token", authHeader);
        token.put("expires_in", tokenExpiry);
        authKeys = new JSONObject().put("access_tokens", List.of(token));
    }

    @Override
    public String requestWithAuth(final String urlEndpoint, String method, String extra, String body, Filter<String, Boolean> validator) throws Exception {
        AtomicInteger statusCode = new AtomicInteger();
        int tries = 0;
        do {
            String data = null;
            // Merchant ids come from the same refresh, so the polling header below is filled once
            // the auth header is set.
            if (authHeader == null || new Date().getTime() > tokenExpiry) onBeforeSync();

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", authHeader);
            headers.put("x-polling-merchants", String.join(",", merchantIds));

            Exception cause = null;
            try {
                data = sendRequest(
                        "https://opendelivery.accon.app/v1/",
                        urlEndpoint,
                        method,
                        body,
                        headers,
                        x -> x, validator, false, statusCode
                );
            } catch (Exception e) {
                cause = e;
            }

            // A status still at 0 means sendRequest recorded none. That case is treated like an
            // auth failure and retried.
            if (!(statusCode.get() == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode.get() == HttpURLConnection.HTTP_FORBIDDEN || statusCode.get() == 0)) {
                if (!FormatUtils.isNull(cause)) throw cause;
                return data;
            }

            // Force a token refresh on the next attempt
            tokenExpiry = 0;
        } while (++tries < 3);

        // Reached only after three attempts all ended in 401, 403 or no recorded status.
        throw new Exception("Erro ao autenticar a integração " + getDisplayName());
    }
}
