/*
 * Builds a CustomerCategory field by field from a JSON resource, without ReflectiveMapper. Name,
 * the wholesale flag, the discount, the credit limit and the timestamps come from properties. A
 * nested purchase_limit object becomes a PurchaseLimit, and the id comes from the outer object.
 * CustomerDeserializer uses parsePriceList for a customer's category relationship.
 */
package core.json.billing;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.data.model.customer.CustomerCategory;
import core.data.model.customer.PurchaseLimit;
import app.system.FormatUtils;
import app.system.JsonUtils;

import java.lang.reflect.Type;

public class PriceListDeserializer implements JsonDeserializer {

    public CustomerCategory parsePriceList(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = jsonItem.getAsJsonObject();
        JsonObject jProperties = jsonObject.getAsJsonObject("properties");

        CustomerCategory o = new CustomerCategory();
        o.setName(JsonUtils.getString(jProperties, "name"));
        // The JSON keys differ from the setter names; flg_wholesale, for example, feeds
        // setWholesale. A renamed key must therefore be changed here by hand.
        o.setWholesale(JsonUtils.getBoolean(jProperties, "flg_wholesale"));

        o.setPercentDiscount(JsonUtils.getDoubleOrNull(jProperties, "percent_discount"));
        o.setNegativeCreditLimit(JsonUtils.getDoubleOrNull(jProperties, "negative_credit_limit"));

        o.setCreatedAt(JsonUtils.getString(jProperties, "created_at"));
        o.setUpdatedAt(JsonUtils.getString(jProperties, "updated_at"));
        o.setDeletedAt(JsonUtils.getString(jProperties, "deleted_at"));


        JsonObject jsonPurchaseLimit = JsonUtils.getJsonObject(jProperties, "purchase_limit");
        // A PurchaseLimit is built only when the purchase_limit object passes FormatUtils.isNull;
        // otherwise this method sets none. Each of its five fields comes from the nested object,
        // with renewal_day feeding setRenewalDay, for example.
        if (!FormatUtils.isNull(jsonPurchaseLimit)) {
            PurchaseLimit purchaseLimit = new PurchaseLimit();
            purchaseLimit.setEnabled(JsonUtils.getBooleanOrNull(jsonPurchaseLimit, "enabled"));
            purchaseLimit.setBalance(JsonUtils.getDoubleOrNull(jsonPurchaseLimit, "balance"));
            purchaseLimit.setAmount(JsonUtils.getDoubleOrNull(jsonPurchaseLimit, "amount"));
            purchaseLimit.setPeriod(JsonUtils.getString(jsonPurchaseLimit, "period"));
            purchaseLimit.setRenewalDay(JsonUtils.getIntOrNull(jsonPurchaseLimit, "renewal_day"));
            o.setPurchaseLimit(purchaseLimit);
        }


        // updatedAt is checked after every field is read. An updated_at that
        // FormatUtils.isEmptyText reports as empty therefore gets the current time from
        // FormatUtils.nowDateTimeMillis.
        if (FormatUtils.isEmptyText(o.getUpdatedAt())) {
            o.setUpdatedAt(FormatUtils.nowDateTimeMillis());
        }

        // The id is set last, from the outer object; CustomerDeserializer copies it into the
        // customer's categoryId.
        o.setId(JsonUtils.getIntOrNull(jsonObject, "id"));
        return o;
    }

    @Override
    public Object deserialize(JsonElement jsonItem, Type type, JsonDeserializationContext context) throws JsonParseException {
        return parsePriceList(jsonItem, type, context);
    }
}
