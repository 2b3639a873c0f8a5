/*
 * Builds a PrintPoint, and optionally its PrintServer, by reading a JSON resource field by field.
 * The id, name, printer, manufacturer and ip must be present and non-null. The connection and
 * serial settings that follow are optional. A nested print server is read only when the
 * "relationships" object and its "print-server" entry are both present and non-null.
 */
package core.deserializers;

import app.system.JsonUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.printer.model.PrintPoint;
import core.data.model.pos.PrintServer;

import java.lang.reflect.Type;

public class PrinterDeserializer implements JsonDeserializer<PrintPoint> {
    @Override
    public PrintPoint deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        JsonObject properties = obj.getAsJsonObject("properties");

        PrintPoint printPoint = new PrintPoint();
        printPoint.setId(obj.get("id").getAsString());
        printPoint.setName(properties.get("name").getAsString());
        printPoint.setPrinter(properties.get("printer").getAsString());
        printPoint.setManufacturer(properties.get("manufacturer").getAsString());

        // The manufacturer value "OTHERS" is stored as null, so the model carries no specific
        // manufacturer for it.
        if("OTHERS".equals(printPoint.getManufacturer())){
            printPoint.setManufacturer(null);
        }

        printPoint.setIp(properties.get("ip").getAsString());
        printPoint.setDeletedAt(JsonUtils.getString(properties, "deleted_at"));

        // An absent key leaves the model's field untouched, while a key present with a JSON null
        // sets the field to null. The same pattern repeats for every optional setting below.
        if(properties.has("port")) {
            printPoint.setPort(properties.get("port").isJsonNull() ? null : properties.get("port").getAsString());
        }

        if(properties.has("communication_type")) {
            printPoint.setCommunicationType(properties.get("communication_type").isJsonNull() ? null : properties.get("communication_type").getAsString());
        }

        if(properties.has("printer_model")) {
            printPoint.setPrinterModel(properties.get("printer_model").isJsonNull() ? null : properties.get("printer_model").getAsString());
        }

        if(properties.has("baudrate")) {
            printPoint.setBaudrate(properties.get("baudrate").isJsonNull() ? null : properties.get("baudrate").getAsString());
        }

        if(properties.has("parity")) {
            printPoint.setParity(properties.get("parity").isJsonNull() ? null : properties.get("parity").getAsString());
        }

        if(properties.has("flg_unique_stop_bit")) {
            // Unlike the other optional settings, the stop bit flag and beep are read with
            // getAsBoolean and stored as booleans.
            printPoint.setUniqueStopBit(properties.get("flg_unique_stop_bit").isJsonNull() ? null : properties.get("flg_unique_stop_bit").getAsBoolean());
        }

        if(properties.has("databits")) {
            printPoint.setDataBits(properties.get("databits").isJsonNull() ? null : properties.get("databits").getAsString());
        }

        if(properties.has("beep")) {
            printPoint.setBeep(properties.get("beep").isJsonNull() ? null : properties.get("beep").getAsBoolean());
        }

        if(properties.has("deleted_at")){
            printPoint.setDeletedAt(properties.get("deleted_at").isJsonNull() ? null : properties.get("deleted_at").getAsString());
        }

        if(properties.has("command_type")){
            printPoint.setCommandType(properties.get("command_type").isJsonNull() ? null : properties.get("command_type").getAsString());
        }

        if(properties.has("unique_id")){
            printPoint.setUniqueId(properties.get("unique_id").isJsonNull() ? null : properties.get("unique_id").getAsString());
        }

        // When getKey is null or empty, unique_id is overwritten with the printer model, replacing
        // any value read just above.
        if(printPoint.getKey() == null || printPoint.getKey().isEmpty()){
            printPoint.setUniqueId(printPoint.getPrinterModel());
        }

        if(obj.has("relationships") && !obj.get("relationships").isJsonNull()){
            JsonObject relationships = obj.getAsJsonObject("relationships");

            if(relationships.has("print-server") && !relationships.get("print-server").isJsonNull()){
                // The server is the "data" object of the relationship, and its id sits beside its
                // "properties", as in the outer resource.
                JsonObject printServerObj = relationships.getAsJsonObject("print-server").getAsJsonObject("data");
                JsonObject printServerProperties = printServerObj.getAsJsonObject("properties");

                PrintServer printServer = new PrintServer();
                printServer.setId(printServerObj.get("id").getAsString());
                // The server's name, ip and port keys must exist but may be JSON null, while
                // deleted_at may be missing entirely.
                printServer.setName(printServerProperties.get("name").isJsonNull() ? null : printServerProperties.get("name").getAsString());
                printServer.setIp(printServerProperties.get("ip").isJsonNull() ? null : printServerProperties.get("ip").getAsString());
                printServer.setPort(printServerProperties.get("port").isJsonNull() ? null : printServerProperties.get("port").getAsString());

                if(printServerProperties.has("deleted_at")){
                    printServer.setDeletedAt(printServerProperties.get("deleted_at").isJsonNull() ? null : printServerProperties.get("deleted_at").getAsString());
                }

                printPoint.setPrintServer(printServer);
            }
        }

        return printPoint;
    }
}
