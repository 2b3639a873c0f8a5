/*
 * Builds a Payment from a JSON resource and attaches its installments. The "properties" object is
 * mapped with ReflectiveMapper, and the resource id becomes the payment's unique id. Each entry
 * under the "sale-payment-installments" relationship is mapped into an Installment and appended in
 * array order.
 */
package core.deserializers;

import app.system.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.invoice.model.Installment;
import core.invoice.model.Payment;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;

public class SalePaymentDeserializer implements JsonDeserializer<Payment> {
    @Override
    public Payment deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) throws JsonParseException {

        JsonObject obj = json.getAsJsonObject();

        // One mapper instance serves both the payment and every installment in the loop below.
        ReflectiveMapper mapper = new ReflectiveMapper();

        Payment payment = mapper.mapTo(Payment.class, obj.getAsJsonObject("properties"));
        payment.setUniqueId(JsonUtils.getString(obj, "id"));

        JsonObject relationships = JsonUtils.getJsonObject(obj, "relationships");
        if (relationships == null) return payment;

        JsonObject installments_relationship = JsonUtils.getJsonObject(relationships, "sale-payment-installments");
        // A missing relationships object or installments relationship returns the payment with
        // whatever installment list the model started with.
        if (installments_relationship == null) return payment;

        JsonArray installments_array = installments_relationship.getAsJsonArray("data");

        installments_array.forEach(jsonElement -> {
            JsonObject d = jsonElement.getAsJsonObject();
            // Only each installment's properties are mapped; the related resource's id is not
            // copied.
            Installment installment = mapper.mapTo(Installment.class, d.getAsJsonObject("properties"));
            payment.getInstallments().add(installment);
        });

        return payment;
    }
}
