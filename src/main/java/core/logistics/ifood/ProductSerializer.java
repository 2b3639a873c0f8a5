/*
 * Serialises one sale item into an iFood order item with a random id, a "prod-" external code and
 * a name cut to 50 characters.
 */
package core.logistics.ifood;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.invoice.model.SaleItem;

import app.system.FormatUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;

public class ProductSerializer implements JsonSerializer {

    public JsonElement serializeProduct(SaleItem<?> saleItem, Type type, JsonSerializationContext context) {
        final JsonObject object = new JsonObject();

        object.addProperty("id", FormatUtils.randomUuid());
        object.addProperty("externalCode", "prod-" + saleItem.getId());
        object.addProperty("name", FormatUtils.truncateText(saleItem.getName(), 50));

        // A fractional quantity is sent as 1, so 2.5 becomes quantity 1, while 3 stays 3.
        BigDecimal amount = FormatUtils.parseDecimalOrZero(saleItem.getAmountText());
        if (FormatUtils.isIntegerValued(amount) == false) {
            amount = BigDecimal.ONE;
        }
        object.addProperty("quantity", amount.intValue());

        final Double totalValue = FormatUtils.parseDoubleOrZero(saleItem.getTotalValueText());
        // When the quantity is 1, the unit price is the item total; otherwise it is the unitary
        // value. For example, a fractional 2.5 sends the total as the unit price.
        object.addProperty("unitPrice", FormatUtils.isEqualDecimal(amount, BigDecimal.ONE) ? totalValue : FormatUtils.parseDoubleOrZero(saleItem.getUnitaryValueText()));
        // price and totalPrice both carry the item total.
        object.addProperty("price", totalValue);
        object.addProperty("totalPrice", totalValue);

        return object;
    }

    @Override
    public JsonElement serialize(Object arg0, Type arg1, JsonSerializationContext arg2) {
        return this.serializeProduct((SaleItem<?>) arg0, arg1, arg2);
    }

}
