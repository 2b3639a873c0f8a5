/*
 * Builds the "pos" envelope for a PointOfSale: flat fields go into "properties", and each related
 * object that is present is nested as {"data": ...} under "relationships". The print point, the
 * balance print point and each status serialize themselves through toJsonElement, so their shape
 * comes from their own serializers. "relationships" is attached only when at least one of those
 * was added, while "deleted_at" is always written.
 */
package core.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.data.model.device.LegacyPrintPoint;
import core.data.model.pos.PointOfSale;
import core.data.model.pos.PosStatus;
import core.printer.model.PrintPoint;

import java.lang.reflect.Type;

public class PosSerializer implements JsonSerializer {

    public JsonElement toJson(PointOfSale pos, Type type, JsonSerializationContext jsonSerializationContext) {


        JsonObject posJson = new JsonObject(),
                properties = new JsonObject(),
                relationships = new JsonObject();

        properties.addProperty("name", pos.getName());
        properties.addProperty("print_point_id", pos.getPrintPointId());
        properties.addProperty("print_point_balance_id", pos.getPrintPointBalanceId());
        properties.addProperty("bank_account_id", pos.getBankAccountId());
        properties.addProperty("flg_contingencia", pos.isContingency());
        properties.addProperty("has_totem", pos.hasTotem());
        properties.addProperty("value", pos.getValue());
        // Both branches produce a "deleted_at" key, because Gson stores a null element as JSON
        // null. A missing value therefore shows up as an explicit null rather than an absent key.
        if (pos.getDeletedAt() == null) {
            properties.add("deleted_at", null);
        } else {
            properties.addProperty("deleted_at", pos.getDeletedAt());
        }

        PrintPoint printPoint = pos.getPrintPoint();
        if (printPoint != null) {
            JsonObject printConfig = new JsonObject();
            printConfig.add("data", printPoint.toJsonElement());
            relationships.add("print-points", printConfig);
        }

        LegacyPrintPoint printPointBalance = pos.getPrintPointBalance();
        if (printPointBalance != null) {
            JsonObject printConfig = new JsonObject();
            printConfig.add("data", printPointBalance.toJsonElement());
            relationships.add("print-points-balance", printConfig);
        }

        // getPosStatuses() is called without a null check, so it must return a list. An empty list
        // adds no "pos-status" entry.
        if (!pos.getPosStatuses().isEmpty()) {
            JsonObject posStatusData = new JsonObject();
            JsonArray posStatuses = new JsonArray();
            for (PosStatus posStatus : pos.getPosStatuses()) {
                posStatuses.add(posStatus.toJsonElement());
            }
            posStatusData.add("data", posStatuses);
            relationships.add("pos-status", posStatusData);
        }

        posJson.addProperty("type", "pos");
        posJson.addProperty("id", pos.getId());
        posJson.add("properties", properties);

        // The size check keeps an empty "relationships" object out of the output when none of the
        // three related objects exists.
        if (relationships.size() > 0) {
            posJson.add("relationships", relationships);
        }

        return posJson;
    }

    @Override
    public JsonElement serialize(Object object, Type type, JsonSerializationContext jsonSerializationContext) {
        return toJson((PointOfSale) object, type, jsonSerializationContext);
    }
}
