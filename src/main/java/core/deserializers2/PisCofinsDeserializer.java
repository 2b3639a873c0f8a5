/*
 * Maps one JSON resource object to a PisCofinsGroup: name, PIS and COFINS percentages, a default
 * flag and an optional deleted_at. It then attaches a PIS group and a COFINS group from optional
 * relationships. The two relation blocks are independent and parsed the same way. deserialize is
 * the Gson entry point and only forwards to parsePisCofins.
 */
package core.deserializers2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.d.c.h.piscofins.CofinsGroup;
import core.d.c.h.piscofins.PisCofinsGroup;
import core.d.c.h.piscofins.PisGroup;

import java.lang.reflect.Type;

public class PisCofinsDeserializer implements JsonDeserializer {

    public PisCofinsGroup parsePisCofins(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject item = json.getAsJsonObject();
        JsonObject properties = item.getAsJsonObject("properties");
        PisCofinsGroup pisCofinsGroup = new PisCofinsGroup();

        pisCofinsGroup.setId(item.get("id").getAsInt());
        pisCofinsGroup.setName(properties.get("name").isJsonNull() ? null : properties.get("name").getAsString());
        // Each percentage is read as a double and stored separately, so {"percent_pis": 1.65,
        // "percent_cofins": null} gives 1.65 and null.
        pisCofinsGroup.setPercentPis(
                properties.get("percent_pis").isJsonNull() ? null : properties.get("percent_pis").getAsDouble());
        pisCofinsGroup.setPercentCofins(
                properties.get("percent_cofins").isJsonNull() ? null : properties.get("percent_cofins").getAsDouble());
        // A JSON null flg_default becomes false rather than null.
        pisCofinsGroup.setDefaultFlag(properties.get("flg_default").isJsonNull() ? false : properties.get("flg_default").getAsBoolean());

        if (properties.has("deleted_at") && !properties.get("deleted_at").isJsonNull())
            pisCofinsGroup.setDeletedAt(properties.get("deleted_at").getAsString());

        // Only the key's presence is tested, so a present "relationships" must be an object.
        if (item.has("relationships")) {
            JsonObject relationship = item.getAsJsonObject("relationships");

            // The relation must hold a "data" object with "id" and a "properties" object
            // containing "code". deleted_at is optional.
            if (relationship.has("pis-group-tributario")) {
                JsonObject pisGrouptax = relationship.getAsJsonObject("pis-group-tributario");
                JsonObject jsonPisGrouptax = pisGrouptax.getAsJsonObject("data");
                JsonObject pisGrouptaxProperties = jsonPisGrouptax.getAsJsonObject("properties");

                PisGroup pisGroup = new PisGroup();
                pisGroup.setId(jsonPisGrouptax.get("id").getAsInt());
                pisGroup.setCode(pisGrouptaxProperties.get("code").isJsonNull() ? null : pisGrouptaxProperties.get("code").getAsString());

                if (pisGrouptaxProperties.has("deleted_at") && !pisGrouptaxProperties.get("deleted_at").isJsonNull())
                    pisGroup.setDeletedAt(pisGrouptaxProperties.get("deleted_at").getAsString());

                pisCofinsGroup.setPisGroupTax(pisGroup);
            }

            // This block mirrors the PIS block, but with its own key. Either one may appear
            // without the other, leaving the missing group unset.
            if (relationship.has("cofins-group-tributario")) {
                JsonObject cofinsGrouptax = relationship.getAsJsonObject("cofins-group-tributario");
                JsonObject jsonCofinsGrouptax = cofinsGrouptax.getAsJsonObject("data");
                JsonObject cofinsGrouptaxProperties = jsonCofinsGrouptax.getAsJsonObject("properties");

                CofinsGroup cofinsGroup = new CofinsGroup();
                cofinsGroup.setId(jsonCofinsGrouptax.get("id").getAsInt());
                cofinsGroup.setCode(cofinsGrouptaxProperties.get("code").isJsonNull() ? null : cofinsGrouptaxProperties.get("code").getAsString());

                if (cofinsGrouptaxProperties.has("deleted_at") && !cofinsGrouptaxProperties.get("deleted_at").isJsonNull())
                    cofinsGroup.setDeletedAt(cofinsGrouptaxProperties.get("deleted_at").getAsString());

                pisCofinsGroup.setCofinsGroupTax(cofinsGroup);
            }
        }

        return pisCofinsGroup;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return parsePisCofins(json, typeOfT, context);
    }
}
