/*
 * Polls an orders API for events under each access token, keeps those whose status is in the
 * status sequence, sorts them by creation time and drops earlier duplicates for the same order,
 * then fetches orders by id and posts status changes to per-order action paths. All calls go
 * through requestWithAuth, which picks the credential by client_id, sends its token as Basic
 * authorization with the id in an x-polling-merchants header, adds the id as placeId, and makes up
 * to three attempts when credentials or authorization fail. Credentials come from the inherited
 * authKeys.
 */
package core.integration;

import com.google.gson.JsonObject;

import app.system.ApiClient;
import app.system.FormatUtils;
import core.invoice.model.Sale;
import functional.Filter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueroIntegration extends PedeProntoIntegration {

    public QueroIntegration(String sourceType, String appName) {
        super(sourceType, appName);
    }

    private static volatile QueroIntegration instance;

    /**
     * Lazily creates and starts the single shared instance; the arguments of later calls are
     * ignored.
     */
    public static QueroIntegration getInstance3(String name, String app) {
        if (instance == null) {
            synchronized (QueroIntegration.class) {
                if (instance == null) {
                    instance = new QueroIntegration(name, app);
                    instance.startIfEnabled();
                }
            }
        }
        return instance;
    }

    @Override
    public List<OrderData> fetchEvents() throws Exception {
        JSONArray authentications = authKeys.optJSONArray("access_tokens");
        if (FormatUtils.isNull(authentications)) {
            throw new java.lang.Exception("Erro ao recuperar as chaves da integração. [" + getDisplayName() + "]");
        }
        List<OrderData> events = new ArrayList<>();
        for (JSONObject e : (Iterable<JSONObject>) (Iterable) authentications) {
            final String domain = e.optString("client_id");
            // Each credential's client_id is both the domain that picks its token and the note
            // stored on its events.
            String json = requestWithAuth("events:polling", "GET", domain, "", result -> !FormatUtils.isEmptyText(result));
            if (FormatUtils.isEmptyText(json)) {
                continue;
            }
            new JSONArray(json).forEach(item -> {
                JSONObject event = (JSONObject) item;
                OrderData json2 = new OrderData();
                json2.setId(event.optString("orderId"));
                json2.setLabel(event.optString("orderId"));
                json2.setType(event.optString("status"));
                json2.setExtra(event.optString("createdAt"));
                json2.setNote(domain);
                json2.setReference(name);
                // acknowledgeEvent runs for every event before filtering; here it does nothing.
                acknowledgeEvent(json2, domain);
                if (json2.getId() == null || json2.getLabel() == null || json2.getExtra() == null) {
                    return;
                }
                // Only statuses listed in getStatusSequence become events.
                if (getStatusSequence().contains(json2.getType())) {
                    events.add(json2);
                }
            });
        }
        Date now = new Date();
        // Events are ordered by createdAt parsed as ISO UTC seconds; missing or unparseable dates
        // use the current time, placing them after past dated events.
        events.sort(Comparator.comparing(e -> {
            if (FormatUtils.isNull(e) || FormatUtils.isEmptyText(e.getExtra())) {
                return now;
            }
            Date d = FormatUtils.parseIsoSecondsUtc(e.getExtra());
            if (FormatUtils.isNull(d)) {
                return now;
            }
            return d;
        }));
        /*
        ** Verificar se um único pedido respondeu a mais de um eventId e descartar os eventos repetidos
         */
        Iterator<OrderData> iterator = events.iterator();
        // An event is dropped while another event for the same order remains, counting only pairs
        // where isNotPickupAssigned is false for both. Since removals shrink the list during the
        // scan, the last of such a run survives: with A1 then A2 for order A, A1 is removed
        // because A2 exists, and A2 is kept because A1 is gone.
        while (iterator.hasNext()) {
            OrderData current = iterator.next();
            if (events.stream().anyMatch((OrderData next)
                    -> current != next
                    && current.getLabel().equals(next.getLabel())
                    && !isNotPickupAssigned(current)
                    && !isNotPickupAssigned(next)
            )) {
                iterator.remove();
            }
        }
        return events;
    }

    @Override
    protected void acknowledgeEvent(OrderData event, String domain) {
    }

    @Override
    JsonObject fetchOrder(OrderData event) {
        // The order id goes as a query parameter on the empty path, and requestWithAuth adds
        // placeId; any failure returns null.
        JSONObject query = new JSONObject();
        query.put("orderId", event.getLabel());
        try {
            return FormatUtils.parseJsonObject(request("", "GET", event.getNote(), query.toString()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public Sale applyStatusWithData(Sale sale, String status, JSONObject document) throws Exception {
        JSONObject body = new JSONObject();
        String url = null;
        switch (status) {
            case "CONFIRMED" ->
                url = "%s/confirm";
            case "DISPATCHED" ->
                url = "%s/dispatch";
            case "READY_FOR_PICKUP" ->
                url = "%s/ready-for-pickup";
            case "DELIVERED" ->
                url = "%s/delivery-completed";
            case "CANCELLED" -> {
                if (document.has("justification") && !document.isNull("justification")) {
                    body.put("reason", document.getString("justification"));
                }
                body.put("code", document.optString("code", "SYSTEMIC_ISSUES"));
                body.put("mode", document.optString("mode", "MANUAL"));
                url = "%s/request-cancellation";
            }
            default ->
                throw new IntegrationException("Status inválido para integração " + getDisplayName());
        }
        if (!FormatUtils.isEmptyText(url)) {
            // The external code is used when matchesSale accepts the sale, otherwise the logistic
            // id.
            String code = matchesSale(sale) ? sale.getExternalCode() : sale.getLogisticId();
            request(String.format(url, code), "POST", sale.getSourceCompany(), body.toString());
        }
        return applyStatus(sale, status);
    }

    @Override
    public String requestWithAuth(String uri, String method, String domain, String body, Filter<String, Boolean> filter) throws Exception {
        final AtomicInteger stt = new AtomicInteger();
        int attempts = 0;
        do {
            if (needsRefresh()) {
                onBeforeSync();
            }
            JSONArray authentications = authKeys.optJSONArray("access_tokens");
            if (FormatUtils.isNull(authentications)) {
                onStatusSync();
                attempts++;
                continue;
            }
            Map<String, String> headers = new HashMap<>();
            String uuid = "";
            // Every credential whose client_id matches sets the headers, with no break; an empty
            // domain lets each credential overwrite the previous one, so the last one wins.
            for (JSONObject e : (Iterable<JSONObject>) (Iterable) authentications) {
                String id = e.optString("client_id");
                if (!FormatUtils.isEmptyText(domain) && !domain.equals(id)) {
                    continue;
                }
                uuid = id;
                headers.put("x-polling-merchants", uuid);
                headers.put("Authorization", String.format("Basic %s", e.optString("access_token")));
            }
            Exception error = null;
            String response = null;
            String target;
            // For GET with a body, the JSON fields plus placeId become the query string; otherwise
            // only placeId is appended, e.g. "events:polling?placeId=" followed by the client id.
            if (!FormatUtils.isEmptyText(body) && "GET".equals(method)) {
                JSONObject block = new JSONObject(body);
                block.put("placeId", uuid);
                target = uri + ApiClient.toQueryString(block);
            } else {
                target = uri + "?placeId=" + uuid;
            }
            try {
                // The base URL passes through getBaseUrl, so a subclass can change the host.
                response = sendRequest(getBaseUrl("https://api.quero.io/orders/"), target, method, body, headers, res -> res,
                        filter, false, stt);
            } catch (Exception ex) {
                error = ex;
            }
            // No response or rejected credentials: refresh and try again
            int status = stt.get();
            if (status == 0 || status == 401 || status == 403) {
                onStatusSync();
            } else {
                // Any other status ends the retries, rethrowing a send failure rather than
                // returning.
                if (!FormatUtils.isNull(error)) {
                    throw error;
                }
                return response;
            }
            attempts++;
        } while (attempts < 3);
        throw new Exception("Erro ao autenticar a integração " + getDisplayName());
    }
}
