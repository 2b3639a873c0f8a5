/*
 * Builds a Customer and its related records from a JSON resource object. ReflectiveMapper maps the
 * properties object, then gaps are filled. When billing is flagged as the same as contact, the
 * contact values are copied into billing. A missing remote id defaults to the uuid, and a missing
 * updatedAt to the current time. If a relationships object is present, each recognised entry is
 * parsed by its deserializer in this package and attached to the customer: category by
 * PriceListDeserializer, customer-billing-setup by SubscriptionDeserializer, address by
 * InvoiceDeserializer, contacts by TransactionDeserializer, and integrations by
 * IntegrationDeserializer.
 */
package core.json.billing;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.reflection.ReflectiveMapper;
import core.data.model.customer.Address;
import core.data.model.customer.Customer;
import core.data.model.customer.CustomerBillingSetup;
import core.data.model.customer.CustomerCategory;
import core.data.model.customer.CustomerContact;
import core.data.model.customer.Integration;
import app.system.FormatUtils;
import app.system.JsonUtils;

import java.lang.reflect.Type;
import java.util.Date;

public class CustomerDeserializer implements JsonDeserializer {

    public Customer parseCustomer(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonItem.getAsJsonObject();
        JsonObject jProperties = jsonObject.getAsJsonObject("properties");
        ReflectiveMapper reflectiveMapper = new ReflectiveMapper();
        Customer customer = reflectiveMapper.mapTo(Customer.class, jProperties);
        // When the flag is set, the billing name, email and phone are overwritten with the contact
        // values, replacing anything mapped from properties.
        if (customer.isBillingSameAsContact()) {
            customer.setBillingName(customer.getName());
            customer.setBillingEmail(customer.getEmail());
            customer.setBillingPhone(customer.getPhone());
        }

        // The local id is read from the outer object, next to properties, not from inside it.
        customer.setId(JsonUtils.getIntOrNull(jsonObject, "id"));
        // A null or empty remote id falls back to the string form of the uuid, so getUuid must
        // return a value in that case.
        if (customer.getRemoteId() == null || customer.getRemoteId().isEmpty()) {
            customer.setRemoteId(customer.getUuid().toString());
        }
        // A null or empty updatedAt is stamped with the current time through
        // FormatUtils.formatDateTimeMillis.
        if (customer.getUpdatedAt() == null || customer.getUpdatedAt().isEmpty()) {
            customer.setUpdatedAt(FormatUtils.formatDateTimeMillis(new Date(System.currentTimeMillis())));
        }

        // Without a relationships object, whether absent or of another JSON type, the customer is
        // returned with no related records added.
        if (!jsonObject.has("relationships") || !jsonObject.get("relationships").isJsonObject()) {
            return customer;
        }

        JsonObject jRelationships = jsonObject.getAsJsonObject("relationships");

        // Each relationship is handled only when its entry is a JSON object, and its data member
        // must then be present. Category and billing setup read data as one object; the address,
        // contacts and integrations entries iterate it as an array.
        if (jRelationships.has("category") && jRelationships.get("category").isJsonObject()) {
            JsonObject jsonRefObject = jRelationships.getAsJsonObject("category");
            JsonObject jsonRefData = jsonRefObject.getAsJsonObject("data");

            PriceListDeserializer priceListDeserializer = new PriceListDeserializer();
            CustomerCategory priceList = priceListDeserializer.parsePriceList(jsonRefData, type, context);
            customer.setCategory(priceList);
            // categoryId is copied from the parsed category, whose id PriceListDeserializer takes
            // from the outer id of the category data.
            customer.setCategoryId(customer.getCategory().getId());
        }

        if (jRelationships.has("customer-billing-setup") && jRelationships.get("customer-billing-setup").isJsonObject()) {
            JsonObject jsonRefObject = jRelationships.getAsJsonObject("customer-billing-setup");
            JsonObject jsonRefData = jsonRefObject.getAsJsonObject("data");

            SubscriptionDeserializer subscriptionDeserializer = new SubscriptionDeserializer();
            CustomerBillingSetup setup = subscriptionDeserializer.parseSubscription(jsonRefData, type, context);
            customer.setBillingSetup(setup);
        }

        if (jRelationships.has("address") && jRelationships.get("address").isJsonObject()) {
            JsonObject jsonRefObject = jRelationships.getAsJsonObject("address");
            JsonArray jsonRefData = jsonRefObject.getAsJsonArray("data");

            // Each element of the address data array becomes one Address appended in array order;
            // an empty array adds none.
            InvoiceDeserializer invoiceDeserializer = new InvoiceDeserializer();
            for (JsonElement i : jsonRefData) {
                Address address = invoiceDeserializer.parseInvoice(i, type, context);
                customer.getAddresses().add(address);
            }
        }

        if (jRelationships.has("contacts") && jRelationships.get("contacts").isJsonObject()) {
            JsonObject jsonRefObject = jRelationships.getAsJsonObject("contacts");
            JsonArray jsonRefData = jsonRefObject.getAsJsonArray("data");

            // TransactionDeserializer yields CustomerContact objects, which are appended to the
            // contacts list in array order.
            TransactionDeserializer contactDeserializer = new TransactionDeserializer();
            for (JsonElement i : jsonRefData) {
                CustomerContact address = contactDeserializer.parseTransaction(i, type, context);
                customer.getContacts().add(address);
            }
        }

        if (jRelationships.has("integrations") && jRelationships.get("integrations").isJsonObject()) {
            JsonObject jsonRefObject = jRelationships.getAsJsonObject("integrations");
            JsonArray jsonRefData = jsonRefObject.getAsJsonArray("data");

            IntegrationDeserializer integrationDeserializer = new IntegrationDeserializer();
            for (JsonElement i : jsonRefData) {
                Integration integration = integrationDeserializer.parseIntegration(i, type, context);
                customer.getIntegrations().add(integration);
            }
        }

        return customer;
    }

    @Override
    public Object deserialize(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        return parseCustomer(jsonItem, type, context);
    }
}
