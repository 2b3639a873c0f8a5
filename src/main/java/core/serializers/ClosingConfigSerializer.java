/*
 * Serializes CashClosingSettings with Gson into an envelope holding type "closing-config", the
 * entity id, and a properties object with the closing form, the two-step and per-user flags, the
 * pending tap, delivery and attendance blocks, the operational info switch and the timestamps, all
 * under snake_case keys.
 */
package core.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import core.model2.CashClosingSettings;

import java.lang.reflect.Type;

public class ClosingConfigSerializer implements JsonSerializer<CashClosingSettings> {

    @Override
    public JsonElement serialize(CashClosingSettings entity, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject(), j = new JsonObject();
        j.addProperty("closing_form", entity.getClosingForm());
        j.addProperty("two_steps", entity.isTwoSteps());
        j.addProperty("created_at", entity.getCreatedAt());
        j.addProperty("updated_at", entity.getUpdatedAt());
        j.addProperty("closing_by_user", entity.isClosingByUser());
        j.addProperty("block_with_pending_tap", entity.isBlockWithPendingTap());
        j.addProperty("block_with_pending_delivery", entity.isBlockWithPendingDelivery());
        j.addProperty("block_with_pending_attendance", entity.isBlockWithPendingAttendance());
        j.addProperty("disable_operational_info", entity.isDisableOperationalInfo());
        // last_open_pos is written only when a POS status object exists, and its value comes from
        // isLastOpenPos rather than from that object; otherwise the key is absent from properties.
        if (entity.getPosStatus() != null) {
            j.addProperty("last_open_pos", entity.isLastOpenPos());
        }
        json.addProperty("type", "closing-config");
        json.addProperty("id", entity.getId());
        json.add("properties", j);
        return json;
    }
}
