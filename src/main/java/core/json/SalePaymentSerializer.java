/*
 * Serializes a Payment as a "sale-payment" envelope. Its properties cover the method, settings,
 * card provider and brand data, transaction ids, gateway, type and devolution link, and the key
 * serves as both "unique_id" and the envelope id. The installment count comes from the installment
 * list, and the value is converted through BigDecimal. A flag fixed at construction decides
 * whether the installments and the tef operation are also nested under "relationships", each built
 * by its own toJsonElement.
 */
package core.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.invoice.model.Installment;
import core.invoice.model.Payment;
import core.invoice.model.TefOperation;

import java.lang.reflect.Type;
import java.math.BigDecimal;

public class SalePaymentSerializer implements JsonSerializer {

    /**
     * Fixed per instance. When true, toJson returns only type, id and properties, so one instance
     * always produces the same shape.
     */
    private boolean skipRelationships;

    public SalePaymentSerializer(boolean skipRelationships) {
        this.skipRelationships = skipRelationships;
    }

    public JsonElement toJson(Payment payment, Type type, JsonSerializationContext jsonSerializationContext) {

        JsonObject paymentJson = new JsonObject(), properties = new JsonObject(), relationships;

        relationships = new JsonObject();
        // bank_account is always written as an explicit JSON null.
        properties.add("bank_account", null);
        properties.addProperty("unique_id", payment.getKey());
        // Integer.parseInt throws NumberFormatException when the payment code is null or not a
        // decimal integer. For example, "03" becomes 3, but "A3" makes the whole serialization
        // fail.
        properties.addProperty("payment_method_id", Integer.parseInt(payment.getPaymentCode()));
        properties.addProperty("payment_method", payment.getPaymentMethod());
        properties.addProperty("payment_settings_id", payment.getPaymentSettingsId());
        properties.addProperty("payment_settings", payment.getPaymentSettings());
        properties.addProperty("card_provider_id", payment.getCardProviderId());
        properties.addProperty("card_provider_name", payment.getCardProviderName());
        properties.addProperty("card_brand_id", payment.getCardBrandId());
        properties.addProperty("card_brand_name", payment.getCardBrandName());
        properties.addProperty("card_brand", payment.getCardBrand());
        properties.addProperty("card_authorization", payment.getCardAuthorization());
        properties.addProperty("card_receipt", payment.getCardReceipt());
        // The count is the size of the installment list and is taken even when relationships are
        // skipped, so getInstallments() must not return null. Three installments give
        // "installments": 3.
        properties.addProperty("installments", payment.getInstallments().size());
        // The value goes through BigDecimal and is written as a double, so it must hold a valid
        // number.
        properties.addProperty("value", new BigDecimal(payment.getValue()).doubleValue());
        properties.addProperty("card_authorization", payment.getCardAuthorization());
        properties.addProperty("card_receipt", payment.getCardReceipt());
        properties.addProperty("card_identifier", payment.getCardIdentifier());
        properties.addProperty("card_password", payment.getCardPassword());
        properties.addProperty("card_transaction_id", payment.getCardTransactionId());
        properties.addProperty("card_confirm_transaction_id", payment.getCardConfirmTransactionId());
        properties.addProperty("reference_id", payment.getReferenceId());
        properties.addProperty("nfe_code", payment.getNfeCode());
        properties.addProperty("gateway", payment.getGateway());
        properties.addProperty("type", payment.getType());
        properties.addProperty("method", payment.getMethod());
        properties.addProperty("sale_devolution_id", payment.getSaleDevolutionId());

        paymentJson.addProperty("type", "sale-payment");
        paymentJson.addProperty("id", payment.getKey());
        paymentJson.add("properties", properties);

        // Returning here skips building both the installments and the tef operation, so the output
        // has no "relationships" key.
        if (skipRelationships) {
            return paymentJson;
        }

        // Each installment builds its own entry through toJsonElement, and the array order follows
        // the list order.
        if (payment.getInstallments().size() > 0) {
            JsonObject installmentData = new JsonObject();
            JsonArray installments = new JsonArray();
            for (Installment installment : payment.getInstallments()) {
                installments.add(installment.toJsonElement());
            }
            installmentData.add("data", installments);
            relationships.add("sale-payment-installments", installmentData);
        }

        TefOperation tefOperation = payment.getTefOperation();
        if (tefOperation != null) {
            JsonObject tefOperationData = new JsonObject();
            tefOperationData.add("data", tefOperation.toJsonElement());
            relationships.add("tef-operation", tefOperationData);
        }

        // Attached only when there are installments or a tef operation. A payment with neither
        // carries no "relationships" key.
        if (relationships.size() > 0) {
            paymentJson.add("relationships", relationships);
        }

        return paymentJson;

    }

    @Override
    public JsonElement serialize(Object object, Type type, JsonSerializationContext jsonSerializationContext) {
        return toJson((Payment) object, type, jsonSerializationContext);
    }

}
