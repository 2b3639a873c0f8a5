/*
 * Serializes a PrintPoint as a "print-point" envelope. Beyond copying the connection and printer
 * settings, it adds a readable manufacturer label when the code resolves to a PrinterBrand and
 * writes the code "OTHERS" as null. The print server is nested under "relationships" when one is
 * set. The envelope id comes from FormatUtils.defaultIfEmpty applied to the key and the plain id.
 */
package core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import app.system.FormatUtils;
import core.enums.PrinterBrand;
import core.printer.model.PrintPoint;

import java.lang.reflect.Type;

public class PrintPointSerializer implements JsonSerializer {
    public JsonElement toJson(PrintPoint printPoint, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject json = new JsonObject();
        JsonObject properties = new JsonObject();
        JsonObject relationships = new JsonObject();

        properties.addProperty("name", printPoint.getName());
        properties.addProperty("printer", printPoint.getPrinter());
        // The label lookup and the raw code below are independent. A code that
        // PrinterBrand.fromCode does not resolve gets no "manufacturer_name" key, but the code
        // itself is still written.
        PrinterBrand printerBrand = PrinterBrand.fromCode(printPoint.getManufacturer());
        if (!FormatUtils.isNull(printerBrand)) {
            properties.addProperty("manufacturer_name", printerBrand.getLabel());
        }
        // The literal "OTHERS" becomes JSON null, so that value never reaches the output; any
        // other code, including null, is copied as is.
        properties.addProperty("manufacturer", "OTHERS".equals(printPoint.getManufacturer()) ? null : printPoint.getManufacturer());
        properties.addProperty("ip", printPoint.getIp());
        properties.addProperty("port", printPoint.getPort());
        properties.addProperty("printer_model", printPoint.getPrinterModel());
        properties.addProperty("communication_type", printPoint.getCommunicationType());
        properties.addProperty("command_type", printPoint.getCommandType());
        properties.addProperty("baudrate", printPoint.getBaudrate());
        properties.addProperty("parity", printPoint.getParity());
        properties.addProperty("flg_unique_stop_bit", printPoint.isUniqueStopBit());
        properties.addProperty("databits", FormatUtils.parseIntegerOrNull(printPoint.getDatabits()));
        properties.addProperty("beep", printPoint.getBeep());
        properties.addProperty("deleted_at", printPoint.getDeletedAt());

        // The print server serializes itself through toJsonElement, so its nested shape comes from
        // its own serializer.
        if (printPoint.getPrintServer() != null) {
            JsonObject printServerData = new JsonObject();
            printServerData.add("data", printPoint.getPrintServer().toJsonElement());
            relationships.add("print-server", printServerData);
        }


        json.addProperty("type", "print-point");
        json.addProperty("id", FormatUtils.defaultIfEmpty(printPoint.getKey(), printPoint.getId()));
        json.add("properties", properties);

        // "relationships" appears only when a print server was added, which is the sole
        // relationship here.
        if (relationships.size() > 0) {
            json.add("relationships", relationships);
        }

        return json;
    }

    @Override
    public JsonElement serialize(Object object, Type type, JsonSerializationContext jsonSerializationContext) {
        return toJson((PrintPoint) object, type, jsonSerializationContext);
    }
}
