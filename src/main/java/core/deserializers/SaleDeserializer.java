/*
 * Turns a Json:API sale resource into a Sale: properties are mapped reflectively, identifiers,
 * dates and codes are reconciled, then each optional relationship is parsed into products, combos,
 * payments, customer and invoice. Product, combo and payment entries go through their own
 * deserializers and are appended, in array order, to the sale's lists; the outer type and context
 * are passed through unchanged.
 */
package core.deserializers;

import app.system.FormatUtils;
import app.system.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.invoice.model.FiscalInvoice;
import core.invoice.model.Sale;
import core.reflection.ReflectiveMapper;

import java.lang.reflect.Type;

/**
 * Converte sale de formato Json:API para POJO
 */
public class SaleDeserializer implements JsonDeserializer {

    public Sale parseSale(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {

        JsonObject jo = je.getAsJsonObject();
        ReflectiveMapper mapper = new ReflectiveMapper();
        JsonObject attributes = jo.getAsJsonObject("properties");
        Sale sale = mapper.mapTo(Sale.class, attributes);
        // When the mapped key is null or empty, the unique id falls back to the resource's
        // top-level id; saleIdWeb below always takes that id.
        if (sale.getKey() == null || sale.getKey().isEmpty()) {
            sale.setUniqueId(JsonUtils.getString(jo, "id"));
        }

        sale.setSaleIdWeb(JsonUtils.getString(jo, "id"));

        // A non-empty sale start becomes the registration date; otherwise the mapped registration
        // date is parsed as a yyyy-MM-dd date and reformatted as a date-time.
        if (sale.getSaleStart() != null && !sale.getSaleStart().isEmpty()) {
            sale.setRegistrationDate(sale.getSaleStart());
        } else {
            sale.setRegistrationDate(FormatUtils.formatDateTime(FormatUtils.parseDateLocal(sale.getRegistrationDate(), "yyyy-MM-dd")));
        }

        // A non-empty offline code overrides the code; otherwise the offline code is copied from
        // the code, so both end up equal.
        if (sale.getOfflineCode() != null && !sale.getOfflineCode().isEmpty()) {
            sale.setCode(sale.getOfflineCode());
        } else {
            sale.setOfflineCode(sale.getCode());
        }

        // Timestamps are read straight from the raw properties after mapping, so these values
        // replace whatever the mapper set.
        sale.setCreatedAt(JsonUtils.getString(attributes, "created_at"));
        sale.setUpdatedAt(JsonUtils.getString(attributes, "updated_at"));
        sale.setDeletedAt(JsonUtils.getString(attributes, "deleted_at"));

        JsonObject relationships = JsonUtils.getJsonObject(jo, "relationships");
        // Without relationships the sale keeps only the values derived above.
        if (relationships == null) {
            return sale;
        }

        JsonObject products = JsonUtils.getJsonObject(relationships, "products");
        if (products != null) {
            JsonArray productsArray = products.getAsJsonArray("data");
            productsArray.forEach((p) -> {
                sale.getProducts().add(new ProductDeserializer4().parseProduct(p, type, jdc));
            });
        }

        JsonObject combos = JsonUtils.getJsonObject(relationships, "combos");
        if (combos != null) {
            JsonArray combosArray = combos.getAsJsonArray("data");
            combosArray.forEach((r) -> {
                sale.getCombos().add(new OrderDeserializer().parseOrder(r, type, jdc));
            });
        }

        JsonObject payments = JsonUtils.getJsonObject(relationships, "payments");
        if (payments != null) {
            JsonArray paymentsArray = payments.getAsJsonArray("data");
            paymentsArray.forEach((r) -> {
                sale.getPayments().add(new SalePaymentDeserializer().deserialize(r, type, jdc));
            });
        }

        // The customer is read from customer.data and parsed only when that object exists.
        JsonObject customer = JsonUtils.getJsonObject(JsonUtils.getJsonObject(relationships, "customer"), "data");
        if (customer != null) {
            sale.setCustomer(new ClientDeserializer().parseClient(customer, type, jdc));
        }

        JsonObject invoice = JsonUtils.getJsonObject(relationships, "invoice");
        if (invoice != null) {
            sale.setInvoice(mapper.mapTo(FiscalInvoice.class, invoice.getAsJsonObject("data")));
        }

        return sale;
    }

    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        return parseSale(je, type, jdc);
    }

}
