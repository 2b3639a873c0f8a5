/*
 * Builds a CustomerCredit from a JSON resource. Properties are mapped reflectively, and the outer
 * id is set as a string id. Each element of relationships.payments.data is then turned into a sale
 * payment by SalePaymentDeserializer and appended to the credit's payments. Without relationships
 * or payments, the credit is returned with only its mapped fields.
 */
package core.json.billing;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.deserializers.SalePaymentDeserializer;
import core.reflection.ReflectiveMapper;
import core.data.model.customer.CustomerCredit;
import app.system.JsonUtils;

import java.lang.reflect.Type;

public class PaymentDeserializer implements JsonDeserializer {

    public CustomerCredit parsePayment(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonItem.getAsJsonObject();

        JsonObject jProperties = jsonObject.getAsJsonObject("properties");

        ReflectiveMapper reflectiveMapper = new ReflectiveMapper();
        CustomerCredit o = reflectiveMapper.mapTo(CustomerCredit.class, jProperties);
        o.setId(JsonUtils.getString(jsonObject, "id"));
        // Only a null remote id falls back to the reference. An empty string is kept, unlike the
        // null-or-empty checks in the other billing deserializers.
        if (o.getRemoteId() == null) {
            o.setRemoteId(o.getReference());
        }

        JsonObject jRelationships = JsonUtils.getJsonObject(jsonObject, "relationships");
        if (jRelationships == null) {
            return o;
        }

        JsonObject jsonSalePayments = JsonUtils.getJsonObject(jRelationships, "payments");
        if (jsonSalePayments != null) {
            JsonArray jsonAllocations = jsonSalePayments.getAsJsonArray("data");
            // When payments is present, its data array must be present too. A new
            // SalePaymentDeserializer is built for each element, and results are added in array
            // order.
            jsonAllocations.forEach((i) -> {
                o.getPayments().add(new SalePaymentDeserializer().deserialize(i, type, context));
            });
        }

        return o;
    }

    @Override
    public Object deserialize(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        return parsePayment(jsonItem, type, context);
    }
}
