/*
 * Turns a Customer into a {type: "customer", id, properties} envelope keyed by the customer's
 * unique id. The properties hold the customer's name, documents, phones, address link, credit and
 * status flags.
 */
package core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.invoice.model.Customer;

import java.lang.reflect.Type;

public class CustomerSerializer implements JsonSerializer<Customer> {

    @Override
    public JsonElement serialize(Customer customer, Type type, JsonSerializationContext jsc) {
        JsonObject data = new JsonObject();

        JsonObject props = new JsonObject();
        props.addProperty("name", customer.getName());
        props.addProperty("cpf", customer.getCpf());
        props.addProperty("cnpj", customer.getCnpj());
        props.addProperty("foreign_document", customer.getForeignDocument());
        props.addProperty("mytapp_rfid", customer.getRfid());
        props.addProperty("address_id", customer.getAddressId());
        props.addProperty("phone", customer.getPhone());
        props.addProperty("phone_reference", customer.getPhoneReference());
        // The unique id is written both here inside properties and as the envelope id.
        props.addProperty("unique_id", customer.getUniqueId());
        props.addProperty("credit", customer.getCredit());
        props.addProperty("without_registration", customer.isWithoutRegistration());
        props.addProperty("is_invalid", customer.isInvalid());
        // The flag is inverted: an enabled customer is written as disabled: false, and a disabled
        // one as disabled: true.
        props.addProperty("disabled", !customer.isEnabled());

        data.addProperty("type", "customer");
        data.addProperty("id", customer.getUniqueId());
        data.add("properties", props);
        return data;
    }

}
