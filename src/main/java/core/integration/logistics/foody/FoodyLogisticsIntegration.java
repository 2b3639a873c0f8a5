/*
 * Turns a sale into the JSON order body for the delivery service behind the shared Foody HTTP
 * client, posts it, and reshapes that service's tracking reply into carrier, company and address
 * coordinate objects. The base class drives the flow: submitOrder calls buildPayload and passes
 * its string form to sendOrder, which posts through request and records the returned uid, the
 * source name and the status on the sale. Status changes and cancellation go straight to the
 * client's applyStatusWithData. Client failures caught in sendOrder, queryTracking and request
 * pass through toException, so a message in the error body surfaces as a ValidationException.
 */
package core.integration.logistics.foody;

import com.google.gson.JsonObject;

import core.beerpass.net.Address;
import core.enums.DeliveryPlatform;
import core.enums.DeliveryProvider;
import core.integration.IntegrationException;
import core.integration.OrderStatus2;
import core.invoice.model.Payment;
import core.invoice.model.Sale;
import core.logistics.LogisticsIntegration;

import exceptions.ApiException;
import exceptions.ValidationException;

import app.system.ApiClient;
import app.system.FormatUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoodyLogisticsIntegration extends LogisticsIntegration {
    @Override
    public boolean isEligible(Sale sale) {
        // The null check comes first so the short-circuit keeps the later calls from running on a
        // null sale; a sale already handed to any logistics provider is never eligible again.
        return FormatUtils.isNull(sale) == false && sale.hasSourceLogistic() == false && sale.isDelivery();
    }

    /**
     * Obtained once in the constructor and used for posting, tracking, status updates and the
     * status map.
     */
    private final core.integration.FoodyIntegration httpClient;

    public FoodyLogisticsIntegration() {
        this.httpClient = core.integration.FoodyIntegration.getInstance(DeliveryPlatform.FOODY_DELIVERY.name(), DeliveryPlatform.FOODY_DELIVERY.getAlternativeCode());
    }

    @Override
    public DeliveryProvider getIntegrationType() {
        return DeliveryProvider.FOODY_DELIVERY;
    }

    /**
     * Precedence decides mixed payments: any cash payment wins, so cash plus pix gives "money".
     * Otherwise all payments being online, TEF, loyalty or card gives "online". Otherwise any pix
     * gives "pix", and anything left gives "card". An empty payment list gives "online", because
     * allMatch on an empty stream is true.
     */
    private String formatMethod(Sale sale) {
        if (sale.getPayments().stream().anyMatch(Payment::isMoney)) {
            return "money";
        }
        if (sale.getPayments().stream().allMatch(item -> item.isOnline() || item.hasTefOperation() || item.isLoyaltyPoints() || item.isCardPayment())) {
            return "online";
        }
        if (sale.getPayments().stream().anyMatch(Payment::isPix)) {
            return "pix";
        }

        return "card";
    }

    @Override
    protected JsonObject buildPayload(Sale sale) throws ApiException {
        final JsonObject object = new JsonObject();
        object.addProperty("id", sale.getNumber());
        // The sale start is parsed at second precision and re-emitted as an ISO timestamp with
        // offset.
        object.addProperty("data", FormatUtils.formatIsoOffsetXxx(FormatUtils.parseDateTimeNoMillis(sale.getSaleStart())));
        if (sale.hasDeliveryDate()) {
            // Sent only when the sale has a delivery date, which is parsed at minute precision.
            object.addProperty("deliveryDueDate", FormatUtils.formatIsoOffsetXxx(FormatUtils.parseDateMinutes(sale.getDeliveryDate())));
        }
        // sendOrder reads this status back from the payload and stores it as the sale's logistic
        // status.
        object.addProperty("status", "open");
        object.addProperty("deliveryFee", FormatUtils.parseDoubleOrZero(sale.getDeliveryTaxText()));
        object.addProperty("notes", sale.getObservation());
        object.addProperty("orderTotal", FormatUtils.parseDoubleOrZero(sale.getTotalValueText()));
        object.addProperty("paymentMethod", this.formatMethod(sale));

        // The localizer is added only for sales whose source is IFOOD_V2.
        if (DeliveryPlatform.IFOOD_V2.name().equals(sale.getSource())) {
            object.addProperty("ifoodLocalizer", sale.getExternalValidationCode());
        }

        // Gson's add keeps the object reference, so filling customer and deliveryPoint later still
        // changes the payload.
        final JsonObject customer = new JsonObject();
        object.add("customer", customer);

        final JsonObject deliveryPoint = new JsonObject();
        object.add("deliveryPoint", deliveryPoint);

        // The sale must have an address; every field below dereferences it.
        final Address address = sale.getAddress();
        deliveryPoint.addProperty("country", "BR");
        // Joins street, number and district with commas; for example, street "Rua A", number "10"
        // and district "Centro" give "Rua A, 10, Centro".
        deliveryPoint.addProperty("address", String.format("%s, %s, %s", address.getStreet(), address.getNumber(), address.getDistrict()));
        deliveryPoint.addProperty("postalCode", address.getZipCode());
        deliveryPoint.addProperty("street", address.getStreet());
        deliveryPoint.addProperty("houseNumber", address.getNumber());
        deliveryPoint.addProperty("city", address.getCity());
        deliveryPoint.addProperty("region", address.getState());
        deliveryPoint.addProperty("complement", address.getComplement());
        // Coordinates are sent only when both latitude and longitude are non-empty; if either is
        // missing, the whole coordinates object is left out.
        if (FormatUtils.isEmptyText(address.getLatitude()) == false && FormatUtils.isEmptyText(address.getLongitude()) == false) {
            final JsonObject coordinates = new JsonObject();
            coordinates.addProperty("lat", address.getLatitude());
            coordinates.addProperty("lng", address.getLongitude());
            deliveryPoint.add("coordinates", coordinates);
        }

        customer.addProperty("customerName", sale.getCustomer().getName());

        return object;
    }

    /**
     * A sale that already has a logistics source returns without posting, so a repeated submit
     * sends nothing. The payload string is parsed twice: one copy is posted and the other supplies
     * the "open" status.
     */
    @Override
    protected void sendOrder(Sale sale, String payload, JSONObject object) throws Exception {
        try {
            if (sale.hasSourceLogistic()) {
                return;
            }

            final JSONObject payload2 = new JSONObject(payload);
            // The service's "uid" becomes the logistic id that queryTracking later puts into the
            // URL; org.json's optString yields an empty string when the key is absent.
            sale.setLogisticId(this.request("orders", "POST", new JSONObject(payload)).optString("uid"));
            sale.setSourceLogistic(DeliveryPlatform.FOODY_DELIVERY.name());
            sale.setLogisticStatus(payload2.optString("status"));
        } catch (IntegrationException exception) {
            throw this.toException(exception);
        }
    }

    /**
     * The status has already been mapped through getStatusMap and checked as an advance by the
     * base syncStatus.
     */
    @Override
    protected void onStatusChanged(Sale sale, String status, JSONObject object) throws Exception {
        this.httpClient.applyStatusWithData(sale, status, object);
    }

    /**
     * Cancellation is sent as an ordinary status change to "cancelled" through the same client
     * call.
     */
    @Override
    protected void cancelOrder(Sale sale, JSONObject object) throws Exception {
        this.httpClient.applyStatusWithData(sale, "cancelled", object);
    }

    @Override
    protected JSONObject queryAvailability(Sale sale, JSONObject object) throws Exception {
        // Always null, so the base fetchAvailability always throws a ValidationException for this
        // provider.
        return null;
    }

    /**
     * Fetches tracking by the stored logistic id. An empty reply returns null, which makes
     * fetchTracking throw. Otherwise the reply gains expected_time, converted from
     * expectedDelivery, plus carrier, company and address objects whose lat/lng are copied into
     * latitude/longitude keys.
     */
    @Override
    protected JSONObject queryTracking(Sale sale, JSONObject object) throws Exception {
        try {
            final String logisticId = sale.getLogisticId();
            final String response = this.httpClient.send(String.format("orders/tracking/%s", logisticId), "GET", "");

            if (FormatUtils.isEmptyText(response)) {
                return null;
            }

            final JSONObject tracking = new JSONObject(response);
            tracking.put("expected_time", FormatUtils.isoUtcToDateTime(tracking.optString("expectedDelivery")));

            final JSONObject carrier = tracking.optJSONObject("courierLocationCoordinates");
            if (FormatUtils.isNull(carrier) == false) {
                tracking.put("carrier", new JSONObject()
                        .put("latitude", carrier.optString("lat"))
                        .put("longitude", carrier.optString("lng"))
                );
            }

            final JSONObject company = tracking.optJSONObject("pointsToCollect");
            if (FormatUtils.isNull(company) == false) {
                tracking.put("company", new JSONObject()
                        .put("latitude", company.optString("lat"))
                        .put("longitude", company.optString("lng"))
                );
            }

            // Only the first delivery point is read, and only when the array exists and is
            // non-empty.
            final JSONArray pointsToDelivery = tracking.optJSONArray("pointsToDelivery");
            if (FormatUtils.isNull(pointsToDelivery) == false && pointsToDelivery.isEmpty() == false) {
                final JSONObject pointToDelivery = (JSONObject) pointsToDelivery.opt(0);
                if (FormatUtils.isNull(pointToDelivery) == false) {
                    final JSONObject coordinates = pointToDelivery.optJSONObject("coordinates");
                    if (FormatUtils.isNull(coordinates) == false) {
                        tracking.put("address", new JSONObject()
                                .put("latitude", coordinates.optString("lat"))
                                .put("longitude", coordinates.optString("lng"))
                        );
                    }
                }
            }

            return tracking;
        } catch (IntegrationException exception) {
            throw this.toException(exception);
        }
    }

    /**
     * For GET, the payload becomes a query string appended to the endpoint; other methods send it
     * as the body text. The reply is parsed into an org.json object.
     */
    private JSONObject request(String endpoint, String method, JSONObject payload) throws Exception {
        if ("GET".equals(method)) {
            endpoint = endpoint + ApiClient.toQueryString(payload);
        }

        try {
            return FormatUtils.parseOrgJsonObject(this.httpClient.send(endpoint, method, payload.toString()));
        } catch (IntegrationException exception) {
            throw this.toException(exception);
        }
    }

    /**
     * Looks for error.message first and then a top-level message. For example,
     * {"error":{"message":"X"}} gives ValidationException("X"), {"message":"Y"} gives "Y", and a
     * payload with neither, or no payload at all, returns the original exception.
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

    /**
     * The key order of this map is what isStatusAdvanced uses to rank statuses.
     */
    @Override
    public Map<String, OrderStatus2> getStatusMap() {
        return this.httpClient.getStatusConfigs();
    }
}
