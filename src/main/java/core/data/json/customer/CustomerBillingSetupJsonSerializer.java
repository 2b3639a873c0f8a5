/*
 * Wraps a CustomerBillingSetup as {type:"customer-billing-setup", id, properties}, the properties
 * coming from ReflectionJsonUtil over the CustomerBillingSetup class. It has no relationships of
 * its own; CustomerJsonSerializer nests its output under the customer's customer-billing-setup
 * relationship, and Gson reaches it through serialize, which casts its argument.
 */
package core.data.json.customer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.data.model.customer.CustomerBillingSetup;
import core.reflection2.ReflectionJsonUtil;

import java.lang.reflect.Type;

@SuppressWarnings("unchecked")
public class CustomerBillingSetupJsonSerializer implements JsonSerializer {

    public CustomerBillingSetupJsonSerializer() {

    }

    public JsonElement serializeCustomerBillingSetup(CustomerBillingSetup cbs, Type type,
            JsonSerializationContext jsc) {
        JsonObject element = new JsonObject();
        JsonObject properties = ReflectionJsonUtil.toJsonObject(CustomerBillingSetup.class, cbs);

        element.addProperty("type", "customer-billing-setup");
        element.addProperty("id", cbs.getId());

        element.add("properties", properties);

        return element;
    }

    @Override
    public JsonElement serialize(Object o, Type type, JsonSerializationContext jsc) {
        return serializeCustomerBillingSetup((CustomerBillingSetup) o, type, jsc);
    }

}
