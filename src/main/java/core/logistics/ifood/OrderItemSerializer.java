/*
 * Serialises a product's attribute options and additionals into iFood order sub-items, numbering
 * them from a running index and summing the additionals' totals. The instance keeps that state
 * between calls, so one serializer fed several products continues the numbering and keeps adding
 * to the total; callers read getIndex and getTotal after serialising.
 */
package core.logistics.ifood;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.invoice.model.Additional;
import core.invoice.model.Attribute;
import core.invoice.model.AttributeOption;
import core.invoice.model.Product;

import app.system.FormatUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;

/**
 * serialize casts its argument to Product, so this is only valid for products.
 */
public class OrderItemSerializer implements JsonSerializer {
    // Próximo índice a atribuir aos itens serializados
    private int index;
    // Soma dos valores dos adicionais serializados
    private BigDecimal total;

    public OrderItemSerializer(int index) {
        this.index = index;
        this.total = BigDecimal.ZERO;
    }

    public int getIndex() {
        return index;
    }

    public BigDecimal getTotal() {
        return total;
    }

    /**
     * Attribute options come first and then additionals, each with a fresh random id. For example,
     * starting at index 3, two options and one additional get indexes 3, 4 and 5, and getIndex
     * returns 6 afterwards.
     */
    public JsonElement serializeItems(Product product, Type type, JsonSerializationContext context) {
        final JsonArray array = new JsonArray();

        for (final Attribute attribute : product.getAttributes()) {
            for (int index = 0; index < attribute.getOptions().size(); index++) {
                final AttributeOption option = attribute.getOptions().get(index);
                final JsonObject object = new JsonObject();
                object.addProperty("id", FormatUtils.randomUuid());
                object.addProperty("externalCode", String.format("att-%s-%s", product.getId(), option.getId()));
                object.addProperty("index", this.index++);
                // The name is "Attribute - Option", cut to 50 characters; options always have
                // quantity 1 and zero prices.
                object.addProperty("name", FormatUtils.truncateText(String.format("%s - %s", attribute.getName(), option.getName()), 50));
                object.addProperty("quantity", 1);
                object.addProperty("unitPrice", 0.0);
                object.addProperty("price", 0.0);

                array.add(object);
            }
        }

        for (final Additional next : product.getAdditionals()) {
            final JsonObject object = new JsonObject();
            object.addProperty("id", FormatUtils.randomUuid());
            object.addProperty("externalCode", String.format("add-%s-%s", product.getId(), next.getId()));
            object.addProperty("index", this.index++);
            object.addProperty("name", FormatUtils.truncateText(next.getName(), 50));
            object.addProperty("quantity", FormatUtils.parseDoubleOrZero(next.getAmountText()));
            object.addProperty("unitPrice", FormatUtils.parseDoubleOrZero(next.getUnitaryValueText()));
            // The total is parsed as a decimal so the running sum adds exactly; only the JSON
            // price is converted to double.
            final BigDecimal total = FormatUtils.parseDecimalOrZero(next.getTotalValueText());
            object.addProperty("price", total.doubleValue());
            this.total = this.total.add(total);

            array.add(object);
        }

        return array;
    }

    @Override
    public JsonElement serialize(Object arg0, Type arg1, JsonSerializationContext arg2) {
        return this.serializeItems((Product) arg0, arg1, arg2);
    }
}
