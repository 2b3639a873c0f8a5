/*
 * Routes integration requests to providers chosen by name. show forwards a route, a method and a
 * data object to the integration picked by mode and returns its JSON reply. store and destroy read
 * a capability type, an optional sale and capability data, then dispatch on the type. store
 * handles barcode, sale action, gift card pre-authorization and payment pre-redemption, and
 * destroy cancels gift cards and payments.
 */
package core.api.controller;

import exceptions.ApplicationCheckException;
import exceptions.ValidationException;
import core.integration2.Capability;
import core.integration2.IntegrationProvider;
import core.invoice.model.Payment;
import core.invoice.model.Sale;
import core.invoice.model.SaleItem;
import core.messaging.Response;
import org.json.JSONObject;

import static app.system.FormatUtils.isEmptyText;
import static app.system.FormatUtils.isNull;

public class IntegrationController2 extends BaseController {

    @Override
    public Response show(String mode) throws Exception {
        JSONObject json = data();

        String type = json.optString("route");
        String method = json.optString("method");
        JSONObject data = json.optJSONObject("data");

        // All three fields are required; optString gives an empty string for a missing key, which
        // isEmptyText rejects.
        if (isEmptyText(type) || isEmptyText(method) || isNull(data)) {
            throw new ApplicationCheckException("invalid request");
        }

        JSONObject response = IntegrationProvider.getIntegration(mode).invoke(type, method, data);

        // A provider may return null, in which case an empty object is sent so the client still
        // gets a JSON body.
        if (isNull(response)) {
            response = new JSONObject();
        }

        return jsonResponse(response);
    }

    @Override
    public void store() throws Exception {
        JSONObject json = data();

        String typeStr = json.optString("type");
        String capabilityData = json.optString("data");
        String provider = json.optString("source");

        Capability type = Capability.fromName(typeStr);

        // A null capability is rejected here, before the switch can dispatch on it.
        if (isNull(type)) {
            throw new ApplicationCheckException("invalid field type");
        }

        Sale sale = null;

        // The sale is optional; when the field is missing or empty it stays null and is passed as
        // null to the handlers below.
        if (!isEmptyText(json.optString("sale"))) {
            sale = (Sale) new Sale().fromJson2(json.optString("sale"));
        }

        switch (type) {
            case BARCODE:
                // For barcodes the data string is itself a JSON object that holds the code and an
                // update flag.
                JSONObject data = new JSONObject(capabilityData);

                IntegrationProvider.getBarcodeIntegration(provider).invoke(data.optString("code"), data.optBoolean("update"));
                break;
            case SALE_ACTION:
                IntegrationProvider.getSaleActionIntegration(provider).performAction(sale);
                break;
            case GIFT_CARD:
                SaleItem giftCard = (SaleItem) new SaleItem().fromJson2(capabilityData);

                // The pre-authorized item replaces the parsed one, and its summary becomes the
                // response.
                giftCard = IntegrationProvider.preAuthorizeGiftCard(sale, giftCard);

                jsonResponse(giftCard.toSummary());
                break;
            case PAYMENT:
                Payment payment = (Payment) new Payment().fromJson2(capabilityData);

                // The pre-redeemed payment replaces the parsed one and is returned as a JSON
                // string message rather than a JSON response.
                payment = IntegrationProvider.preRedeemPayment(sale, payment);

                messageResponse(payment.toJsonString3());
                break;
            default:
                throw new ValidationException("tipo de integração invalido");
        }
    }

    @Override
    public void destroy(String mode) throws Exception {
        JSONObject json = data();

        String typeStr = json.optString("type");
        String capabilityData = json.optString("data");

        Capability type = Capability.fromName(typeStr);

        if (isNull(type)) {
            throw new ApplicationCheckException("invalid field type");
        }

        Sale sale = null;

        if (!isEmptyText(json.optString("sale"))) {
            sale = (Sale) new Sale().fromJson2(json.optString("sale"));
        }

        // Only gift cards and payments can be cancelled; every other capability falls through to
        // the default error.
        switch (type) {
            case GIFT_CARD:
                IntegrationProvider.cancelGiftCard(sale, (SaleItem) new SaleItem().fromJson2(capabilityData));
                break;
            case PAYMENT:
                IntegrationProvider.cancelPayment(sale, (Payment) new Payment().fromJson2(capabilityData));
                break;
            default:
                throw new ValidationException("tipo de integração invalido");
        }
    }
}
