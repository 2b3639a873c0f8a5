/*
 * Sends sales to the iFood shipping API through the shared iFood client. Before serialising,
 * buildPayload fills in missing address coordinates from the stored customer address or a
 * geocoder, writes geocoded coordinates back to a saved customer, and then serialises the sale
 * with SaleJsonSerializer using the client's config. sendOrder either creates a new shipping order
 * or, for a sale the client matches as its own platform order, requests a driver for that order; a
 * sale already handed to a provider is cancelled instead. Availability and tracking are GET calls
 * whose replies become a message or gain expected_time, and caught client errors pass through
 * toException.
 */
package core.logistics.ifood;

import com.google.gson.JsonObject;

import core.beerpass.net.Address;
import core.data.repository.customer.CustomerRepository;
import core.enums.DeliveryPlatform;
import core.enums.DeliveryProvider;
import core.firebase.address.AddressGeocoder;
import core.integration.IntegrationException;
import core.invoice.model.Customer;
import core.invoice.model.Sale;
import core.logistics.LogisticsIntegration;

import exceptions.ApiException;
import exceptions.ValidationException;

import app.system.ApiClient;
import app.system.FormatUtils;

import org.json.JSONObject;

public class IfoodLogisticsIntegration extends LogisticsIntegration {
    private final core.integration.IfoodIntegration httpClient;

    public IfoodLogisticsIntegration() {
        this.httpClient = core.integration.IfoodIntegration.getInstance(DeliveryPlatform.IFOOD_V2.name(), DeliveryPlatform.IFOOD_V2.getAlternativeCode());
    }

    @Override
    public DeliveryProvider getIntegrationType() {
        return DeliveryProvider.IFOOD_V2;
    }

    @Override
    public JsonObject buildPayload(Sale sale) throws ApiException {
        final Address address = sale.getAddress();
        // Completa as coordenadas do endereço pelo cadastro do cliente ou por geocodificação
        if (FormatUtils.isNull(address) == false && (FormatUtils.isEmptyText(address.getLatitude()) || FormatUtils.isEmptyText(address.getLongitude()))) {
            final Customer customer = sale.getCustomer();

            // Because && binds tighter than ||, a lookup happens when the customer has an id and
            // is not identificator-only, or when it has an identificator.
            if (FormatUtils.isNull(customer) == false && (FormatUtils.isEmptyText(customer.getCustomerId()) == false && customer.isIdentificatorOnly() == false || FormatUtils.isEmptyText(customer.getIdentificator()) == false)) {
                final CustomerRepository repository = new CustomerRepository();
                final core.data.model.customer.Customer customer1;
                // The id lookup is preferred; the identificator lookup is the fallback.
                if (FormatUtils.isEmptyText(customer.getCustomerId()) == false && customer.isIdentificatorOnly() == false) {
                    customer1 = repository.findById(customer.getCustomerId());
                }
                else {
                    customer1 = repository.findByIdentificator(customer.getIdentificator());
                }

                core.data.model.customer.Address address1 = null;
                // Looks for a stored address whose key equals the sale address id.
                if (FormatUtils.isEmptyText(address.getId()) == false && FormatUtils.isNull(customer1) == false) {
                    address1 = customer1.getAddresses().stream().filter(item -> address.getId().equals(item.getKey())).findFirst().orElse(null);
                }

                if (FormatUtils.isNull(address1)) {
                    // With no stored match, a copy of the sale address is built by a JSON round
                    // trip so the checks below still work.
                    address1 = (core.data.model.customer.Address) new core.data.model.customer.Address().fromJson(address.toJson());
                }
                // Stored coordinates are copied onto the sale address and nothing is geocoded.
                if (FormatUtils.isEmptyText(address1.getLatitude()) == false && FormatUtils.isEmptyText(address1.getLongitude()) == false) {
                    address.setLatitude(address1.getLatitude());
                    address.setLongitude(address1.getLongitude());
                }
                else {
                    // Otherwise the sale address is geocoded, the copy is rebuilt from the result
                    // with the same id, and it is saved only for an existing, non-new customer.
                    address.clone(new AddressGeocoder().completeAddress(address));
                    address1 = (core.data.model.customer.Address) address1.fromJson(address.toJson());
                    address1.setId(address.getId());

                    if (FormatUtils.isNull(customer1) == false && customer1.isNewRecord() == false) {
                        new CustomerRepository().updateAddress(customer1.getKey(), address1);
                    }
                }
            }

            // Covers sales where the customer lookup was skipped and any case where coordinates
            // are still empty.
            if (FormatUtils.isEmptyText(address.getLatitude()) || FormatUtils.isEmptyText(address.getLongitude())) {
                address.clone(new AddressGeocoder().completeAddress(address));
            }

            sale.setAddress(address);
        }

        // Serialises the sale with the client's loaded config; the two extra arguments are passed
        // as null.
        return new SaleJsonSerializer(this.httpClient.loadConfig()).toJson(sale, null, null).getAsJsonObject();
    }

    @Override
    protected void sendOrder(Sale sale, String payload, JSONObject object) throws Exception {
        try {
            // The merchant id is substituted into "%s" by request. A sale the client matches as
            // its own platform order keeps its external code as the logistic id instead of getting
            // a new order id.
            if (sale.hasSourceLogistic() == false) {
                if (this.httpClient.matchesSale(sale) == false) {
                    sale.setLogisticId(this.request("shipping/v1.0/merchants/%s/orders", sale.getLogisticMerchant(), "POST", new JSONObject(payload)).optString("id"));
                }
                else {
                    this.request(String.format("shipping/v1.0/orders/%s/requestDriver", sale.getExternalCode()), sale.getLogisticMerchant(), "POST", new JSONObject());
                    sale.setLogisticId(sale.getExternalCode());
                }

                // PLACED is recorded on both paths.
                sale.setLogisticStatus("PLACED");
            }
            else {
                // Entrega já solicitada: cancela
                this.httpClient.sendRequest(String.format("shipping/v1.0/orders/%s/cancel", this.httpClient.matchesSale(sale) ? sale.getExternalCode() : sale.getLogisticId()), "POST", "");
            }
        } catch (IntegrationException exception) {
            throw this.toException(exception);
        }
    }

    @Override
    public void cancelOrder(Sale sale, JSONObject request) throws Exception {
        try {
            this.httpClient.applyStatusWithData(sale, "CANCELLED", request);
        } catch (IntegrationException exception) {
            throw this.toException(exception);
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds, with hours not wrapped; for example, 3725
     * gives "01:02:05" and 90000 gives "25:00:00".
     */
    private String formatDuration(long seconds) {
        final long hours = (seconds / 3600);
        final long mins = (seconds % 3600) / 60;
        final long secs = (seconds % 60);

        return String.format("%02d:%02d:%02d", hours, mins, secs);
    }

    /**
     * Adds the address coordinates to the caller's request object, which is then sent as the query
     * string. deliveryTime min and max are read as seconds; if deliveryTime is missing or either
     * value is zero, the method returns null and fetchAvailability throws.
     */
    @Override
    public JSONObject queryAvailability(Sale sale, JSONObject request) throws Exception {
        try {
            request.put("latitude", sale.getAddress().getLatitude());
            request.put("longitude", sale.getAddress().getLongitude());
            final JSONObject deliveryAvailability = this.request("shipping/v1.0/merchants/%s/deliveryAvailabilities", sale.getLogisticMerchant(), "GET", request).optJSONObject("deliveryTime");

            if (FormatUtils.isNull(deliveryAvailability)) {
                return null;
            }

            final long min = deliveryAvailability.optLong("min");
            final long max = deliveryAvailability.optLong("max");

            if (min == 0 || max == 0) {
                return null;
            }

            return new JSONObject().put("message", "Tempo estimado de entrega entre " + this.formatDuration(min) + " e " + this.formatDuration(max));
        } catch (IntegrationException exception) {
            throw this.toException(exception);
        }
    }

    @Override
    public JSONObject queryTracking(Sale sale, JSONObject request) throws Exception {
        try {
            // Matched platform orders are tracked by their external code, others by the stored
            // logistic id.
            final String externalCode = this.httpClient.matchesSale(sale) ? sale.getExternalCode() : sale.getLogisticId();
            final String response = this.httpClient.sendRequest(String.format("order/v1.0/orders/%s/tracking", externalCode), "GET", "");
            if (FormatUtils.isEmptyText(response)) {
                return null;
            }

            final JSONObject tracking = new JSONObject(response);
            tracking.put("expected_time", FormatUtils.isoUtcToDateTime(tracking.optString("expectedDelivery")));
            return tracking;
        } catch (IntegrationException exception) {
            throw this.toException(exception);
        }
    }

    /**
     * String.format ignores the extra argument when the endpoint has no "%s", so endpoints that
     * are already formatted pass through unchanged.
     */
    private JSONObject request(String endpoint, String platformMerchantId, String method, JSONObject payload) throws Exception {
        endpoint = String.format(endpoint, platformMerchantId);

        if ("GET".equals(method)) {
            endpoint = endpoint + ApiClient.toQueryString(payload);
        }

        try {
            return FormatUtils.parseOrgJsonObject(this.httpClient.sendRequest(endpoint, method, payload.toString()));
        } catch (IntegrationException exception) {
            throw this.toException(exception);
        }
    }

    /**
     * Same message lookup as the Foody integration: error.message, then a top-level message,
     * otherwise the original exception.
     */
    private Exception toException(IntegrationException exception) {
        if (FormatUtils.isNull(exception.getPayload()) == false) {
            final JSONObject object = exception.getPayload();
            final JSONObject object2 = object.optJSONObject("error");
            String message = null;

            if (FormatUtils.isNull(object2) == false) {
                message = object2.optString("message");
            }
            if (FormatUtils.isEmptyText(message)) {
                message = object.optString("message");
            }
            if (FormatUtils.isEmptyText(message) == false) {
                return new ValidationException(message);
            }
        }

        return exception;
    }
}
