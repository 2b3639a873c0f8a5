package core.integration;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;

import app.system.FormatUtils;
import core.constants.IntegrationConstants;
import core.invoice.model.Sale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Foody Delivery: entregadores para as vendas da loja. Não traz pedidos; recebe as vendas e o status delas
 * (FoodyLogisticsIntegration).
 */
public class FoodyIntegration extends DeliveryIntegration {

    private static FoodyIntegration instance;
    private String token;

    public FoodyIntegration(String name, String source) {
        super(name, source);
    }

    public static FoodyIntegration getInstance(String name, String source) {
        if (instance == null) {
            synchronized (FoodyIntegration.class) {
                if (instance == null) {
                    instance = new FoodyIntegration(name, source);
                }
            }
        }
        return instance;
    }

    @Override
    void onBeforeSync() throws Exception {
        token = requestAuthKeys().optString("access_token");
    }

    @Override
    List<OrderData> fetchEvents() {
        return null;
    }

    @Override
    JsonObject fetchOrder(OrderData orderData) throws Exception {
        return FormatUtils.parseJsonObject(send(String.format(IntegrationConstants.FOODY_ORDER_PATH, orderData.getLabel()), "GET", ""));
    }

    @Override
    public Sale applyStatus(Sale sale, String status) {
        sale.setLogisticStatus(status);
        return sale;
    }

    @Override
    public Sale applyStatusWithData(Sale sale, String status, JSONObject data) throws Exception {
        send(String.format(IntegrationConstants.FOODY_UPDATE_STATUS_PATH, sale.getLogisticId()), "POST", new JSONObject().put("status", status).toString());
        return applyStatus(sale, status);
    }

    @Override
    public boolean isIgnoredStatus(String status) {
        return IntegrationConstants.CANCELED_STATUS_6.equals(status);
    }

    @Override
    public boolean isActiveStatus(String status) {
        return IntegrationConstants.OPEN_STATUS.equals(status);
    }

    @Override
    public String getTrigger() {
        return IntegrationConstants.OPEN_STATUS;
    }

    @Override
    public List<String> getStatusSequence() {
        return new ArrayList<>(getStatusConfigs().keySet());
    }

    @Override
    public Map<String, OrderStatus2> getStatusConfigs() {
        return ImmutableMap.<String, OrderStatus2>builder()
                .put(IntegrationConstants.OPEN_STATUS, OrderStatus2.PLACED)
                .put(IntegrationConstants.READY_STATUS_11, OrderStatus2.READY)
                .put(IntegrationConstants.DISPATCHED_STATUS_7, OrderStatus2.DISPATCHED)
                .put(IntegrationConstants.ACCEPTED_STATUS_2, OrderStatus2.UNDEFINED)
                .put(IntegrationConstants.ON_GOING_STATUS, OrderStatus2.UNDEFINED)
                .put(IntegrationConstants.DELIVERED_STATUS_12, OrderStatus2.DELIVERED)
                .put(IntegrationConstants.REJECTED_STATUS_4, OrderStatus2.UNDEFINED)
                .put(IntegrationConstants.CLOSED_STATUS_3, OrderStatus2.CONCLUDED)
                .put(IntegrationConstants.CANCELED_STATUS_6, OrderStatus2.CANCELLED)
                .build();
    }

    public String send(String path, String method, String body) throws Exception {
        final AtomicInteger code = new AtomicInteger();
        int attempts = 0;
        do {
            if (FormatUtils.isEmptyText(token)) {
                onBeforeSync();
            }

            final Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", token);

            try {
                return sendRequest(getBaseUrl(IntegrationConstants.FOODY_BASE_URL), path, method, body, headers, response -> response, response -> true, false, code);
            } catch (Exception ex) {
                // sem resposta ou chave recusada: busca a chave de novo e tenta outra vez
                if (code.get() != 0 && code.get() != 401 && code.get() != 403) {
                    throw ex;
                }
                token = null;
            }
        } while (++attempts < 3);

        throw new Exception("Erro ao autenticar a integração " + getDisplayName());
    }
}
