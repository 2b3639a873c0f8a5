/*
 * Builds a Customer from a Json:API resource: the "properties" object is mapped reflectively onto
 * the model, then a few fields are filled explicitly. parseClient is also called directly by the
 * devolution and sale deserializers for their embedded customer, while deserialize lets Gson use
 * it.
 */
package core.deserializers;

import app.system.FormatUtils;
import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.invoice.model.Customer;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;

// classe para leitura de clientes que vem da api em formato JsonAPI
public class ClientDeserializer implements JsonDeserializer {

    public Customer parseClient(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {

        JsonObject jo = je.getAsJsonObject();
        JsonObject attributes = jo.getAsJsonObject("properties");

        Customer client = new ReflectiveMapper().mapTo(Customer.class, attributes);

        // Unique id prefers properties.unique_id; when that is empty the resource's top-level id
        // is used instead.
        client.setUniqueId(JsonUtils.getString(attributes, "unique_id"));
        if (FormatUtils.isEmptyText(client.getUniqueId())) {
            client.setUniqueId(JsonUtils.getString(jo, "id"));
        }
        
        client.setCredit(JsonUtils.getString(attributes, "credit"));
        // Company name is read from company_name only when the reflective mapping left it empty,
        // so a mapped value wins.
        if (FormatUtils.isEmptyText(client.getCompanyName())) {
            client.setCompanyName(JsonUtils.getString(attributes, "company_name"));
        }

        return client;
    }

    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        return parseClient(je, type, jdc);
    }
}
