/*
 * Builds a CustomerBillingSetup by mapping the properties object reflectively and taking the
 * remote id from the outer object's id. CustomerDeserializer calls parseSubscription for a
 * customer's customer-billing-setup relationship.
 */
package core.json.billing;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.reflection.ReflectiveMapper;
import core.data.model.customer.CustomerBillingSetup;
import app.system.JsonUtils;

import java.lang.reflect.Type;

public class SubscriptionDeserializer implements JsonDeserializer {

    public CustomerBillingSetup parseSubscription(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonItem.getAsJsonObject();
        JsonObject jProperties = jsonObject.getAsJsonObject("properties");
        ReflectiveMapper reflectiveMapper = new ReflectiveMapper();
        CustomerBillingSetup o = reflectiveMapper.mapTo(CustomerBillingSetup.class, jProperties);
        // The remote id is always set from the outer id, replacing any value mapTo placed there.
        // The address deserializer, by contrast, keeps a non-empty mapped remote id.
        o.setRemoteId(JsonUtils.getString(jsonObject, "id"));
        return o;
    }

    @Override
    public Object deserialize(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        return parseSubscription(jsonItem, type, context);
    }
}
