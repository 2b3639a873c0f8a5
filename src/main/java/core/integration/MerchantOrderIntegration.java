/*
 * Sends order status changes to a merchant order API as POSTs to per-status action paths, then
 * records the status locally through the inherited applyStatus. It builds on
 * PedeProntoIntegration's request and authentication flow, overrides the base URL and unwraps a
 * "return" field from each authenticated response. Event acknowledgement does nothing, and one
 * shared instance is created and started on first access.
 */
package core.integration;

import app.system.FormatUtils;
import core.invoice.model.Sale;
import functional.Filter;

import org.json.JSONObject;

public class MerchantOrderIntegration extends PedeProntoIntegration {

    public MerchantOrderIntegration(String sourceType, String appName) {
        super(sourceType, appName);
    }

    private static MerchantOrderIntegration instance;

    /**
     * Returns the shared instance; only the first call constructs it and runs startIfEnabled, so
     * the name and app passed on later calls are ignored.
     */
    public static MerchantOrderIntegration getInstance2(String name, String app) {
        if (instance == null) {
            synchronized (MerchantOrderIntegration.class) {
                if (instance == null) {
                    instance = new MerchantOrderIntegration(name, app);
                    instance.startIfEnabled();
                }
            }
        }
        return instance;
    }

    @Override
    public Sale applyStatusWithData(Sale sale, String status, JSONObject document) throws Exception {
        JSONObject body = new JSONObject();
        // A pending cancellation request is answered before any other status: the recursive call
        // posts denyCancellation and applies that status first. The recursion ends because the
        // inner call's status is CANCELLATION_REQUEST_DENIED, which fails this test.
        if ("ORDER_CANCELLATION_REQUEST".equals(sale.getSourceStatus()) && !"CANCELLED".equals(status)
                && !"CANCELLATION_REQUEST_DENIED".equals(status)) {
            applyStatusWithData(sale, "CANCELLATION_REQUEST_DENIED", document);
        }
        String url = null;
        switch (status) {
            case "CANCELLATION_REQUEST_DENIED" ->
                url = "orders/%s/denyCancellation";
            case "CONFIRMED" ->
                url = "orders/%s/confirm";
            case "DISPATCHED" ->
                url = "orders/%s/dispatch";
            case "READY_FOR_PICKUP" ->
                url = "orders/%s/readyForPickup";
            case "DELIVERED" ->
                url = "orders/%s/deliver";
            case "CANCELLED" -> {
                // The justification is sent only when present and non-null; code and mode fall
                // back to SYSTEMIC_ISSUES and MANUAL.
                if (document.has("justification") && !document.isNull("justification")) {
                    body.put("reason", document.getString("justification"));
                }
                body.put("code", document.optString("code", "SYSTEMIC_ISSUES"));
                body.put("mode", document.optString("mode", "MANUAL"));
                url = "orders/%s/requestCancellation";
                // If the merchant side already asked to cancel, that request is accepted instead
                // of a new cancellation being raised.
                if ("ORDER_CANCELLATION_REQUEST".equals(sale.getSourceStatus())) {
                    url = "orders/%s/acceptCancellation";
                }
            }
            default ->
                throw new IntegrationException("Status inválido para integração " + getDisplayName());
        }
        if (!FormatUtils.isEmptyText(url)) {
            // The path uses the external code when matchesSale accepts the sale, otherwise the
            // logistic id; e.g. "orders/%s/confirm" with code 123 becomes "orders/123/confirm".
            String code = matchesSale(sale) ? sale.getExternalCode() : sale.getLogisticId();
            request(String.format(url, code), "POST", sale.getSourceCompany(), body.toString());
        }
        return applyStatus(sale, status);
    }

    @Override
    public String getBaseUrl(String baseUrl) {
        return "https://merchant-api.onpedido.com.br/v1/";
    }

    @Override
    public String requestWithAuth(String url, String method, String domain, String body, Filter<String, Boolean> skip) throws Exception {
        String response = super.requestWithAuth(url, method, domain, body, skip);
        JSONObject json = FormatUtils.parseOrgJsonObject(response);
        // A response that parses as a JSON object is replaced by its "return" field, which is
        // empty text when absent; anything else passes through unchanged.
        return !FormatUtils.isNull(json) ? json.optString("return") : response;
    }

    @Override
    protected void acknowledgeEvent(OrderData item, String token) {
    }
}
