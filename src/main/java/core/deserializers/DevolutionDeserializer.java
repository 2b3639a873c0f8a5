/*
 * Turns a Json:API devolution resource into a Devolution: properties are mapped reflectively, the
 * top-level id is set, and each optional relationship is parsed by the matching deserializer. The
 * same type and context are passed to every nested parser, and each sale item is appended to the
 * devolution's own item list.
 */
package core.deserializers;

import app.system.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.invoice.model.Devolution;
import core.invoice.model.FiscalInvoice;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;

/**
 * Converte devolution de formato Json:API para POJO
 */
public class DevolutionDeserializer implements JsonDeserializer {

    public Devolution parseDevolution(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {

        JsonObject jo = je.getAsJsonObject();
        ReflectiveMapper mapper = new ReflectiveMapper();
        Devolution devolution = mapper.mapTo(Devolution.class, jo.getAsJsonObject("properties"));
        devolution.setId(JsonUtils.getIntOrNull(jo, "id"));
        
        // Without a relationships object the devolution keeps only its mapped properties and id.
        JsonObject relationships = JsonUtils.getJsonObject(jo, "relationships");
        if (relationships == null) {
            return devolution;
        }

        // The customer and customer-credit relationships are each read from their "data" object
        // and skipped when it is absent.
        JsonObject customer = JsonUtils.getJsonObject(JsonUtils.getJsonObject(relationships, "customer"), "data");
        if (customer != null) {
            devolution.setCustomer(new ClientDeserializer().parseClient(customer, type, jdc));
        }

        JsonObject customerCredit = JsonUtils.getJsonObject(JsonUtils.getJsonObject(relationships, "customer-credit"), "data");
        if (customerCredit != null) {
            devolution.setCustomerCredit(new EntityDeserializer().parseEntity(customerCredit, type, jdc));
        }

        JsonObject saleDevolutionItems = JsonUtils.getJsonObject(relationships, "sale-devolution-items");
        if (saleDevolutionItems != null) {
            // Each entry of the data array becomes one item, appended in array order; the array
            // must be present whenever the relationship is.
            JsonArray items = saleDevolutionItems.getAsJsonArray("data");
            items.forEach((i) -> {
                devolution.getItems().add(new SaleItemDeserializer().parseSaleItem(i, type, jdc));
            });
        }
        
        // The invoice is kept only when both the relationship and its data object exist, and is
        // mapped straight onto FiscalInvoice.
        JsonObject invoice = JsonUtils.getJsonObject(relationships, "invoice");
        if (invoice != null) {
            JsonObject invoiceData = JsonUtils.getJsonObject(invoice, "data");
            if (invoiceData != null) {
                devolution.setInvoice(mapper.mapTo(FiscalInvoice.class, invoiceData));
            }
        }
        
        return devolution;
    }

    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        return parseDevolution(je, type, jdc);
    }
}
