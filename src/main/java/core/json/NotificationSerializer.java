/*
 * Wraps a MessageBuilderCore in an envelope with a fixed type string, a fresh id and a
 * "properties" object copied from the message's date, source, type, text and argument element.
 * serialize casts Gson's raw object and delegates to toJson.
 */
package core.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.data.model.message.MessageBuilderCore;

import java.lang.reflect.Type;
import java.util.UUID;

public class NotificationSerializer implements JsonSerializer {

    public NotificationSerializer() {

    }

    public JsonElement toJson(MessageBuilderCore notification, Type type, JsonSerializationContext jsonSerializationContext) {

        JsonObject json = new JsonObject(),
                properties = new JsonObject();

        properties.addProperty("date", notification.getDate());
        properties.addProperty("source", notification.getSource());
        properties.addProperty("type", notification.getType());
        properties.addProperty("message", notification.getMessage());
        properties.add("arguments", notification.getArguments());

        json.addProperty("type", "mibezo-notification");
        // A new random UUID is drawn on every call, so serializing the same message twice yields
        // two different ids.
        json.addProperty("id", UUID.randomUUID().toString());
        json.add("properties", properties);

        return json;
    }

    @Override
    public JsonElement serialize(Object object, Type type, JsonSerializationContext jsonSerializationContext) {
        return toJson((MessageBuilderCore) object, type, jsonSerializationContext);
    }
}
