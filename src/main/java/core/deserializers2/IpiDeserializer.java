/*
 * Maps one JSON resource object to an IpiGroup. It reads name, percent_ipi, additional_info,
 * flg_default and an optional deleted_at from "properties". It then attaches a tax group and a
 * framework from two optional entries under "relationships". deserialize is the Gson entry point
 * and only forwards to parseIpi.
 */
package core.deserializers2;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import core.d.c.h.ipi.IpiFramework;
import core.d.c.h.ipi.IpiGroup;
import core.d.c.h.ipi.IpiTaxGroup;

import java.lang.reflect.Type;

public class IpiDeserializer implements JsonDeserializer {

    /**
     * Expects a numeric "id" and a "properties" object. typeOfT and context are not read.
     */
    public IpiGroup parseIpi(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject item = json.getAsJsonObject();
        JsonObject properties = item.getAsJsonObject("properties");

        IpiGroup ipiGroup = new IpiGroup();
        ipiGroup.setId(item.get("id").getAsInt());
        // name, percent_ipi, additional_info and flg_default must be present, possibly as JSON
        // null. An absent key makes isJsonNull throw NullPointerException.
        ipiGroup.setName(properties.get("name").isJsonNull() ? null : properties.get("name").getAsString());
        ipiGroup.setPercentIpi(
                properties.get("percent_ipi").isJsonNull() ? null : properties.get("percent_ipi").getAsDouble());
        ipiGroup.setAdditionalInfo(properties.get("additional_info").isJsonNull() ? null : properties.get("additional_info").getAsString());
        // A JSON null flg_default becomes false, not null.
        ipiGroup.setDefaultFlag(properties.get("flg_default").isJsonNull() ? false : properties.get("flg_default").getAsBoolean());

        if (properties.has("deleted_at") && !properties.get("deleted_at").isJsonNull())
            ipiGroup.setDeletedAt(properties.get("deleted_at").getAsString());

        // has() alone is checked here, so a "relationships" value of JSON null would make
        // getAsJsonObject throw ClassCastException.
        if (item.has("relationships")) {
            JsonObject relationship = item.getAsJsonObject("relationships");

            // Once present, the relation's "data" must be an object with "id" and "properties"
            // containing "code". Only id and code are copied; any deleted_at on the tax group is
            // ignored.
            if (relationship.has("ipi-group-tributario")) {
                JsonObject ipiGrouptax = relationship.getAsJsonObject("ipi-group-tributario");
                JsonObject jsonIpiGrouptax = ipiGrouptax.getAsJsonObject("data");
                JsonObject ipiGrouptaxProperties = jsonIpiGrouptax.getAsJsonObject("properties");

                IpiTaxGroup ipiTaxGroup = new IpiTaxGroup();
                ipiTaxGroup.setId(jsonIpiGrouptax.get("id").getAsInt());
                ipiTaxGroup.setCode(
                        ipiGrouptaxProperties.get("code").isJsonNull() ? null : ipiGrouptaxProperties.get("code").getAsString());

                ipiGroup.setIpiGroupTax(ipiTaxGroup);
            }

            // The framework, unlike the tax group, also picks up an optional deleted_at.
            if (relationship.has("ipi-enquadramento")) {
                JsonObject ipiEnquadramento = relationship.getAsJsonObject("ipi-enquadramento");
                JsonObject jsonEnquadramento = ipiEnquadramento.getAsJsonObject("data");
                JsonObject ipiEnquadramentoProperties = jsonEnquadramento.getAsJsonObject("properties");

                IpiFramework ipiFramework = new IpiFramework();
                ipiFramework.setId(jsonEnquadramento.get("id").getAsInt());
                ipiFramework.setCode(ipiEnquadramentoProperties.get("code").isJsonNull() ? null
                        : ipiEnquadramentoProperties.get("code").getAsString());
                if (ipiEnquadramentoProperties.has("deleted_at") && !ipiEnquadramentoProperties.get("deleted_at").isJsonNull())
                    ipiFramework.setDeletedAt(ipiEnquadramentoProperties.get("deleted_at").getAsString());

                ipiGroup.setIpiFramework(ipiFramework);
            }
        }

        return ipiGroup;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return parseIpi(json, typeOfT, context);
    }
}
