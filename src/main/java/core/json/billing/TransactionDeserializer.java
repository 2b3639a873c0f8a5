/*
 * Builds a CustomerContact from a JSON resource object. Properties are mapped reflectively, a
 * missing or empty updatedAt gets the current time, and the integer id comes from the outer
 * object. CustomerDeserializer calls parseTransaction for each entry of a customer's contacts
 * relationship.
 */
package core.json.billing;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.reflection.ReflectiveMapper;
import core.data.model.customer.CustomerContact;
import app.system.FormatUtils;
import app.system.JsonUtils;

import java.lang.reflect.Type;
import java.util.Date;

public class TransactionDeserializer implements JsonDeserializer {

    public CustomerContact parseTransaction(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonItem.getAsJsonObject();
        JsonObject jProperties = jsonObject.getAsJsonObject("properties");
        ReflectiveMapper reflectiveMapper = new ReflectiveMapper();
        CustomerContact customerContact = reflectiveMapper.mapTo(CustomerContact.class, jProperties);
        // The timestamp default uses FormatUtils.formatDateTimeMillis on the current time, the
        // same form as the customer and address defaults, and is applied before the id is set.
        if (customerContact.getUpdatedAt() == null || customerContact.getUpdatedAt().isEmpty()) {
            customerContact.setUpdatedAt(FormatUtils.formatDateTimeMillis(new Date(System.currentTimeMillis())));
        }
        customerContact.setId(JsonUtils.getIntOrNull(jsonObject, "id"));
        return customerContact;
    }

    @Override
    public Object deserialize(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        return parseTransaction(jsonItem, type, context);
    }
}
