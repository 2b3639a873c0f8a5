/*
 * Base for logistics providers: it holds an optional config, wraps provider hooks in public entry
 * points and decides when a sale's status should be pushed to the provider. submitOrder builds the
 * payload and hands its string form to sendOrder; fetchAvailability and fetchTracking turn a null
 * hook result into a ValidationException. syncStatus finds the sale's internal status, maps it
 * through the provider's status map, and calls onStatusChanged only when the mapped status sits
 * later in that map's key order than the sale's current logistic status. The defaults make a
 * provider ineligible, give an empty status map and ignore status changes.
 */
package core.logistics;

import com.google.gson.JsonObject;

import core.beerpass.net.IntegrationConfig;
import core.data.mongo.DeliveryStatusDao;
import core.enums.DeliveryProvider;
import core.enums.OrderStatus;
import core.enums.OrderType;
import core.enums.TransactionType;
import core.integration.DeliveryIntegration;
import core.integration.IntegrationFactory;
import core.integration.OrderStatus2;
import core.invoice.model.Sale;
import core.data.model.sales.DeliveryStatus;
import core.data.model.sales.DeliveryStatusItem;

import exceptions.ApiException;
import exceptions.ValidationException;

import app.system.FormatUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LogisticsIntegration {
    protected static final Logger logger = LoggerFactory.getLogger("logistic-integration");
    /**
     * Set through the fluent setter and exposed by the getter; nothing in this class reads it.
     */
    private IntegrationConfig config;

    public IntegrationConfig getConfig() {
        return config;
    }

    /**
     * Providers that do not override this are never chosen by dispatchOrder.
     */
    public boolean isEligible(Sale sale) {
        return false;
    }

    public LogisticsIntegration setConfig(IntegrationConfig config) {
        this.config = config;
        return this;
    }

    public abstract DeliveryProvider getIntegrationType();

    protected abstract JsonObject buildPayload(Sale sale) throws ApiException;

    protected abstract void sendOrder(Sale sale, String payload, JSONObject request) throws Exception;

    protected abstract void cancelOrder(Sale sale, JSONObject request) throws Exception;

    protected abstract JSONObject queryAvailability(Sale sale, JSONObject request) throws Exception;

    protected abstract JSONObject queryTracking(Sale sale, JSONObject request) throws Exception;

    public JSONObject fetchAvailability(Sale sale, JSONObject request) throws Exception {
        final JSONObject result = queryAvailability(sale, request);

        if (FormatUtils.isNull(result)) {
            throw new ValidationException(String.format("Erro ao buscar disponibilidade para integração (%s)", getIntegrationType().getDisplayName()));
        }

        return result;
    }

    public JSONObject fetchTracking(Sale sale, JSONObject request) throws Exception {
        final JSONObject result = queryTracking(sale, request);

        if (FormatUtils.isNull(result)) {
            throw new ValidationException(String.format("Erro ao buscar disponibilidade para integração (%s)", getIntegrationType().getDisplayName()));
        }

        return result;
    }

    /**
     * The payload is passed as a string, so subclasses parse it back into JSON before sending.
     */
    public void submitOrder(Sale sale, JSONObject request) throws Exception {
        sendOrder(sale, this.buildPayload(sale).toString(), request);
    }

    public void requestCancellation(Sale sale, JSONObject request) throws Exception {
        cancelOrder(sale, request);
    }

    /**
     * With this empty default, isStatusAdvanced leaves both indexes at 0 and returns false, so
     * syncStatus never calls onStatusChanged.
     */
    public Map<String, OrderStatus2> getStatusMap() {
        return Map.of();
    }

    /**
     * Two paths. Sales needing external delivery take the status config of their source platform's
     * integration, or null when none is built. Other sales need a status detail id; the
     * DeliveryStatus is loaded by the sale's status id, the detail is found in it, and the
     * detail's code is mapped to OrderStatus. A miss at any step returns null.
     */
    public OrderStatus2 findStatus(Sale sale) throws Exception {
        // Pedidos de plataformas externas usam a configuração de status da própria plataforma
        if (sale.needsExternalDelivery()) {
            final DeliveryIntegration integration = IntegrationFactory.createIntegration(sale.getSource(), sale.getSourceType());

            if (FormatUtils.isNull(integration)) {
                return null;
            }

            return integration.getStatusConfig(sale.getSourceStatus());
        }

        // The guard checks the detail id, while the lookup that follows uses the separate status
        // id.
        if (FormatUtils.isEmptyText(sale.getStatusDetailId())) {
            return null;
        }

        final DeliveryStatus saleStatus = new DeliveryStatusDao().findById(sale.getStatusId());

        if (FormatUtils.isNull(saleStatus)) {
            return null;
        }

        final DeliveryStatusItem detail = saleStatus.findDetail(sale.getStatusDetailId());

        if (FormatUtils.isNull(detail)) {
            return null;
        }

        final OrderStatus orderStatus = OrderStatus.fromName(detail.getCode());

        if (FormatUtils.isNull(orderStatus)) {
            return null;
        }

        return orderStatus.getStatus();
    }

    /**
     * Three early returns skip the push: no internal status, no mapped provider status for this
     * order type, or a status that does not advance.
     */
    public void syncStatus(Sale sale, JSONObject request) throws Exception {
        final OrderStatus2 orderStatus2 = findStatus(sale);
        if (FormatUtils.isNull(orderStatus2)) {
            return;
        }

        // The order type comes from the sale's delivery type name, so the same internal status can
        // map to different provider statuses.
        final String status = orderStatus2.resolveStatus(this.getStatusMap(), OrderType.fromName(sale.getDeliveryType()));
        if (FormatUtils.isEmptyText(status)) {
            return;
        }

        // Stops the same or an earlier status from being sent again.
        if (this.isStatusAdvanced(sale.getLogisticStatus(), status) == false) {
            return;
        }

        this.onStatusChanged(sale, status, request);
    }

    protected void onStatusChanged(Sale sale, String status, JSONObject request) throws Exception {

    }

    /**
     * Ranks statuses by their position in the key order of getStatusMap, so the answer depends on
     * that map's iteration order. A key not found keeps index 0. For example, with keys open,
     * assigned, delivered: open to delivered is 0 to 2, which is true; delivered to open is false;
     * an unknown next value is 0 and never advances.
     */
    public boolean isStatusAdvanced(String current, String next) {
        if (FormatUtils.isEmptyText(current) || FormatUtils.isEmptyText(next)) {
            return false;
        }

        // O novo status só avança se vier depois do atual na ordem do mapa de status
        int nextIndex = 0;
        int currentIndex = 0;
        final List<String> keys = this.getStatusMap().keySet().stream().toList();

        for (int index = 0; index < keys.size(); index++) {
            if (next.equals(keys.get(index))) {
                nextIndex = index;
            }

            if (current.equals(keys.get(index))) {
                currentIndex = index;
            }
        }

        return nextIndex > currentIndex;
    }
}
