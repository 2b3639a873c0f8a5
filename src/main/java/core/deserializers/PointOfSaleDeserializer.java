/*
 * Builds a PointOfSale field by field from a JSON resource. The id comes from the outer object and
 * every other value comes from "properties". No mapper is used, so each JSON key is named here and
 * every one must be present: JsonObject.get returns null for a missing key, and the call that
 * follows then throws.
 */
package core.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.data.model.pos.PointOfSale;

import java.lang.reflect.Type;

public class PointOfSaleDeserializer implements JsonDeserializer<PointOfSale> {
    @Override
    public PointOfSale deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        JsonObject properties = obj.getAsJsonObject("properties");

        PointOfSale pointOfSale = new PointOfSale();
        pointOfSale.setId(obj.get("id").getAsString());
        pointOfSale.setName(properties.get("name").getAsString());
        // Nullable fields are tested with isJsonNull first, because getAsString throws on a JSON
        // null. The others, such as name, bank_account_id and the two flags, must hold real
        // values.
        pointOfSale.setPrintPointId(properties.get("print_point_id").isJsonNull() ? null : properties.get("print_point_id").getAsString());
        pointOfSale.setPrintPointBalanceId(properties.get("print_point_balance_id").isJsonNull() ? null : properties.get("print_point_balance_id").getAsString());
        pointOfSale.setBankAccountId(properties.get("bank_account_id").getAsString());
        pointOfSale.setContingency(properties.get("flg_contingencia").getAsBoolean());
        pointOfSale.setHasTotem(properties.get("has_totem").getAsBoolean());
        pointOfSale.setValue(properties.get("value").getAsString());
        pointOfSale.setNumber(properties.get("number").isJsonNull() ? null : properties.get("number").getAsString());
        pointOfSale.setDeletedAt(properties.get("deleted_at").isJsonNull() ? null : properties.get("deleted_at").getAsString());

        return pointOfSale;
    }
}
