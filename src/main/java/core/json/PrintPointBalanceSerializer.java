/*
 * Serializes a LegacyPrintPoint as a "print-point-balance" envelope holding its connection
 * settings: printer, manufacturer, address and port, model, communication type and serial
 * parameters. It has no relationships. databits goes through FormatUtils.parseIntegerOrNull rather
 * than being copied, and "deleted_at" is always present. serialize casts Gson's raw object to
 * LegacyPrintPoint.
 */
package core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import app.system.FormatUtils;
import core.data.model.device.LegacyPrintPoint;

import java.lang.reflect.Type;

public class PrintPointBalanceSerializer implements JsonSerializer {
    public JsonElement toJson(LegacyPrintPoint legacyPrintPoint, Type type, JsonSerializationContext jsonSerializationContext) {

        JsonObject json = new JsonObject();
        JsonObject properties = new JsonObject();

        properties.addProperty("name", legacyPrintPoint.getName());
        properties.addProperty("printer", legacyPrintPoint.getPrinter());
        properties.addProperty("manufacturer", legacyPrintPoint.getManufacturer());
        properties.addProperty("ip", legacyPrintPoint.getIp());
        properties.addProperty("port", legacyPrintPoint.getPort());
        properties.addProperty("printer_model", legacyPrintPoint.getPrinterModel());
        properties.addProperty("communication_type", legacyPrintPoint.getCommunicationType());
        properties.addProperty("baudrate", legacyPrintPoint.getBaudrate());
        properties.addProperty("parity", legacyPrintPoint.getParity());
        // The stop-bit flag comes from a boolean is-getter and is written as a JSON boolean.
        properties.addProperty("flg_unique_stop_bit", legacyPrintPoint.isUniqueStopBit());
        properties.addProperty("databits", FormatUtils.parseIntegerOrNull(legacyPrintPoint.getDatabits()));

        // Either branch writes the key, because Gson stores a null element as JSON null. The
        // output therefore always contains "deleted_at", even when there is no deletion value.
        if (legacyPrintPoint.getDeletedAt() == null) {
            properties.add("deleted_at", null);
        } else {
            properties.addProperty("deleted_at", legacyPrintPoint.getDeletedAt());
        }

        json.addProperty("type", "print-point-balance");
        json.addProperty("id", legacyPrintPoint.getId());
        json.add("properties", properties);

        return json;
    }

    @Override
    public JsonElement serialize(Object object, Type type, JsonSerializationContext jsonSerializationContext) {
        return toJson((LegacyPrintPoint) object, type, jsonSerializationContext);
    }
}
