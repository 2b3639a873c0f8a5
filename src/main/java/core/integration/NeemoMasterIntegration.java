/*
 * Reads the orders of all accounts at once through the master endpoint, authenticating with
 * token_master and app_token from the auth keys instead of per-account tokens. Its state keeps a
 * blank token_account and the same 12-hour first-sync cut-off. Orders are paged from
 * order/master/orders until an empty page, and the notes it stores carry no account token.
 */
package core.integration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class NeemoMasterIntegration extends NeemoIntegration {

    /**
     * This subclass keeps its own singleton, separate from the parent's instance.
     */
    private static volatile NeemoMasterIntegration instance;

    private NeemoMasterIntegration(String name, String key) {
        super(name, key);
    }

    /**
     * Uses the same double-checked, start-once creation as the parent, but for this subclass.
     */
    public static NeemoMasterIntegration getMasterInstance(String name, String key) {
        if (instance == null) {
            synchronized (NeemoMasterIntegration.class) {
                if (instance == null) {
                    instance = new NeemoMasterIntegration(name, key);
                    instance.startIfEnabled();
                }
            }
        }
        return instance;
    }

    @Override
    protected String getCardProviderName() {
        return "NEEMO_DELIVERY";
    }

    @Override
    void onBeforeSync() throws Exception {
        final JSONObject json = requestAuthKeys();
        final JSONObject obj = new JSONObject();
        String MASTER_TOKEN = json.optString("token_master");
        String APP_TOKEN = json.optString("app_token");
        obj.put("token_master", MASTER_TOKEN);
        obj.put("app_token", APP_TOKEN);
        // token_account stays blank, so a request carries an account token only when a caller
        // passes one.
        obj.put("token_account", "");
        // Same cut-off rule: 12 hours before REQUEST_DATE on the first sync, then the previous
        // value.
        String modified = state == null ? formatDate(json.optLong("REQUEST_DATE"), Calendar.HOUR, -12) :
                state.optString("modified");
        obj.put("modified", modified);
        this.state = obj;
    }

    @Override
    public List<OrderData> fetchEvents() throws Exception {
        final List<OrderData> orders = new ArrayList<>();

        int page = 1;
        while (true) {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", page);

            // No account token is passed, so the state's master credentials alone identify the
            // request.
            JSONObject resultSet = sendRequest("order/master/orders", "POST", null, jsonObject, true, the -> !the.optJSONArray("Orders").isEmpty());
            final JSONArray list = resultSet.optJSONArray("Orders");
            if (list.isEmpty()) {
                break;
            }
            list.forEach(nObj -> {
                JSONObject obj = (JSONObject) nObj;
                final OrderData order = new OrderData();
                order.setId(obj.optString("id"));
                order.setLabel(order.getId());
                order.setNote(obj.toString());
                order.setReference(this.name);
                String statusRemoto = obj.optString("status");
                if (!app.system.FormatUtils.isEmptyText(statusRemoto)) {
                    NeemoOrderStatus status = NeemoOrderStatus.fromCode(statusRemoto);
                    if (status != null) {
                        order.setType(status.name());
                    }
                }
                orders.add(order);
            });
            page++;
        }
        return orders;
    }
}
