/*
 * Serializes a PrintServer as a "print-server" envelope holding its name, ip, port and deletion
 * value, with its key as the id and no relationships. serialize casts Gson's raw object to
 * PrintServer.
 */
package core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.data.model.pos.PrintServer;

import java.lang.reflect.Type;

public class PrintServerSerializer implements JsonSerializer {
    public JsonElement toJson(PrintServer printServer, Type type, JsonSerializationContext jsonSerializationContext) {

        JsonObject json = new JsonObject(), properties = new JsonObject();

        properties.addProperty("name", printServer.getName());
        properties.addProperty("ip", printServer.getIp());
        properties.addProperty("port", printServer.getPort());
        properties.addProperty("deleted_at", printServer.getDeletedAt());

        json.addProperty("type", "print-server");
        // The envelope id is taken from getKey(); no separate id value is written.
        json.addProperty("id", printServer.getKey());
        json.add("properties", properties);

        return json;
    }

    @Override
    public JsonElement serialize(Object object, Type type, JsonSerializationContext jsonSerializationContext) {
        return toJson((PrintServer) object, type, jsonSerializationContext);
    }
}
