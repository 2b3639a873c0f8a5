/*
 * Builds a "sale-payment-installments" envelope for an Installment in which only the value carries
 * data. Due date, paid and observation are always explicit JSON nulls.
 */
package core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.invoice.model.Installment;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.UUID;

public class SalePaymentInstallmentSerializer implements JsonSerializer {

    public SalePaymentInstallmentSerializer() {

    }

    public JsonElement toJson(Installment installment, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject installmentJson = new JsonObject(), properties = new JsonObject();
        properties.add("due_date", null);
        // The value passes through BigDecimal and is written as a JSON double, so it must hold a
        // valid number.
        properties.addProperty("value", new BigDecimal(installment.getValue()).doubleValue());
        properties.add("paid", null);
        properties.add("observation", null);

        installmentJson.addProperty("type", "sale-payment-installments");
        // A random UUID is drawn per call, so the same installment gets a different id each time
        // it is serialized.
        installmentJson.addProperty("id", UUID.randomUUID().toString());
        installmentJson.add("properties", properties);

        return installmentJson;
    }

    @Override
    public JsonElement serialize(Object object, Type type, JsonSerializationContext jsonSerializationContext) {
        return toJson((Installment) object, type, jsonSerializationContext);
    }
}
