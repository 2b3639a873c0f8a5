/*
 * Builds a JSON:API-like object for a DynamicClosing, with name and the auto flag under properties
 * and the payment lines and user nested under relationships. Payment lines and the user are turned
 * into JSON by their own toJsonElement methods, so their shape is set there, not here.
 */
package core.data.json.closing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import app.system.FormatUtils;
import core.config.model.User;
import core.data.model.pos.DynamicClosing;
import core.data.model.closing.PaymentLine;

import java.lang.reflect.Type;

@SuppressWarnings("unchecked")
public class DynamicClosingJsonSerializer implements JsonSerializer {

    public DynamicClosingJsonSerializer() {

    }

    public JsonElement serializeDynamicClosing(DynamicClosing dc, Type type, JsonSerializationContext jsc) {
        JsonObject element = new JsonObject();
        JsonObject properties = new JsonObject();
        JsonObject relationships = new JsonObject();

        properties.addProperty("name", dc.getName());
        properties.addProperty("auto", dc.isAuto());

        // getPaymentMethods must not return null; an empty list only leaves out the
        // payment-methods relationship.
        if (!dc.getPaymentMethods().isEmpty()) {
            JsonObject paymentLines = new JsonObject();
            JsonArray paymentsLinesArray = new JsonArray();

            for (PaymentLine paymentLine : dc.getPaymentMethods()) {
                paymentsLinesArray.add(paymentLine.toJsonElement());
            }

            paymentLines.add("data", paymentsLinesArray);

            relationships.add("payment-methods", paymentLines);
        }

        User user = dc.getUser();

        if (!FormatUtils.isNull(user)) {
            // Clears deletedAt on the User object returned by getUser before its JSON is built;
            // the change stays on that object after serialization.
            user.setDeletedAt(null);
            JsonObject userJson = new JsonObject();
            userJson.add("data", user.toJsonElement());
            relationships.add("user", userJson);
            // user_id is written only when a user is attached.
            properties.addProperty("user_id", dc.getUserId());
        }

        element.addProperty("type", "dynamic-closing");
        element.addProperty("id", dc.getId());

        element.add("properties", properties);

        // Added only when it holds a member, so a closing with no payment lines and no user has no
        // relationships key.
        if (relationships.size() > 0) {
            element.add("relationships", relationships);
        }

        return element;
    }

    @Override
    public JsonElement serialize(Object o, Type type, JsonSerializationContext jsc) {
        return serializeDynamicClosing((DynamicClosing) o, type, jsc);
    }

}
