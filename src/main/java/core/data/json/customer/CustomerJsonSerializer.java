/*
 * Builds the full JSON tree for a Customer, with reflected fields plus a disabled flag under
 * properties, and category, billing setup, addresses, contacts and integrations under
 * relationships. Each related object goes to its own serializer, created fresh per call; those
 * serializers hold no fields, so new instances behave alike. Every relationship entry is an object
 * whose data member holds either a single element or an array.
 */
package core.data.json.customer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.data.model.customer.Address;
import core.data.model.customer.Customer;
import core.data.model.customer.CustomerContact;
import core.data.model.customer.Integration;
import core.reflection2.ReflectionJsonUtil;

import java.lang.reflect.Type;
import java.util.Iterator;

@SuppressWarnings("unchecked")
public class CustomerJsonSerializer implements JsonSerializer {

    public CustomerJsonSerializer() {

    }

    public JsonElement serializeCustomer(Customer customer, Type type, JsonSerializationContext jsc) {
        JsonObject element = new JsonObject();
        JsonObject properties = ReflectionJsonUtil.toJsonObject(Customer.class, customer);

        // Written after reflection, and JsonObject.add replaces a member of the same name, so this
        // inverted enabled flag wins over any reflected disabled value; for example, isEnabled
        // true gives disabled false.
        properties.addProperty("disabled", !customer.isEnabled());

        JsonObject relationships = new JsonObject();

        // Category and billing setup are nested as single objects and skipped when null.
        if (customer.getCategory() != null) {
            JsonObject category = new JsonObject();
            category.add("data", new CategoryJsonSerializer().serializeCategory(customer.getCategory(), type, jsc));
            relationships.add("category", category);
        }

        if (customer.getCustomerBillingSetup() != null) {
            JsonObject customerBillingSetup = new JsonObject();
            customerBillingSetup.add("data",
                    new CustomerBillingSetupJsonSerializer().serializeCustomerBillingSetup(customer.getCustomerBillingSetup(),
                            type,
                            jsc));
            relationships.add("customer-billing-setup", customerBillingSetup);
        }

        // getAddresses, getContacts and getIntegrations must not return null; an empty collection
        // only leaves out that relationship.
        if (!customer.getAddresses().isEmpty()) {
            AddressJsonSerializer addressjs = new AddressJsonSerializer();
            JsonArray addressesArray = new JsonArray();
            // Array order follows the collection's iterator order.
            for (Iterator<Address> iterator = customer.getAddresses().iterator(); iterator.hasNext();) {
                addressesArray.add(addressjs.serializeAddress(iterator.next(), type, jsc));
            }

            JsonObject addresses = new JsonObject();
            addresses.add("data", addressesArray);
            // The key is the singular "address", while the other collections use plural keys.
            relationships.add("address", addresses);
        }

        if (!customer.getContacts().isEmpty()) {
            ContactJsonSerializer contactjs = new ContactJsonSerializer();
            JsonArray contactsArray = new JsonArray();
            for (Iterator<CustomerContact> iterator = customer.getContacts().iterator(); iterator.hasNext();) {
                contactsArray.add(contactjs.serializeContact(iterator.next(), type, jsc));
            }

            JsonObject contacts = new JsonObject();
            contacts.add("data", contactsArray);
            relationships.add("contacts", contacts);
        }

        if (!customer.getIntegrations().isEmpty()) {
            IntegrationJsonSerializer integrationjs = new IntegrationJsonSerializer();
            JsonArray integrationsArray = new JsonArray();
            for (Iterator<Integration> iterator = customer.getIntegrations().iterator(); iterator.hasNext();) {
                integrationsArray.add(integrationjs.serializeIntegration(iterator.next(), type, jsc));
            }

            JsonObject integrations = new JsonObject();
            integrations.add("data", integrationsArray);
            relationships.add("integrations", integrations);
        }

        element.addProperty("type", "customer");
        // As with Address, the customer's id comes from getKey.
        element.addProperty("id", customer.getKey());

        element.add("properties", properties);
        // Always added, so a customer with nothing related still carries "relationships": {}.
        element.add("relationships", relationships);

        return element;
    }

    @Override
    public JsonElement serialize(Object o, Type type, JsonSerializationContext jsc) {
        return serializeCustomer((Customer) o, type, jsc);
    }

}
