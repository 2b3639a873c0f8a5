/*
 * Builds an Address from a JSON resource object by mapping its properties reflectively and then
 * filling defaults from outside properties. A missing updatedAt gets the current time, and a
 * missing remote id gets the outer id. CustomerDeserializer calls parseInvoice for each address in
 * a customer's relationships.
 */
package core.json.billing;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.reflection.ReflectiveMapper;
import core.data.model.customer.Address;
import app.system.FormatUtils;
import app.system.JsonUtils;

import java.lang.reflect.Type;
import java.util.Date;

public class InvoiceDeserializer implements JsonDeserializer {

    public Address parseInvoice(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonItem.getAsJsonObject();

        JsonObject jProperties = jsonObject.getAsJsonObject("properties");

        ReflectiveMapper reflectiveMapper = new ReflectiveMapper();
        Address address = reflectiveMapper.mapTo(Address.class, jProperties);
        if (address.getUpdatedAt() == null || address.getUpdatedAt().isEmpty()) {
            address.setUpdatedAt(FormatUtils.formatDateTimeMillis(new Date(System.currentTimeMillis())));
        }
        // A null or empty remote id is replaced with the outer id read as a string. The next line
        // then also sets that same id as the integer id.
        if (address.getRemoteId() == null || address.getRemoteId().isEmpty()) {
            address.setRemoteId(JsonUtils.getString(jsonObject, "id"));
        }
        address.setId(JsonUtils.getIntOrNull(jsonObject, "id"));
        return address;
    }

    @Override
    public Object deserialize(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        return parseInvoice(jsonItem, type, context);
    }
}
