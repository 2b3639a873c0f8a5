/*
 * A sale item carrying an optional flag. It is written to JSON through RemovedComponentSerializer
 * and counts as valid only when its id parses as a positive long.
 */
package core.invoice.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import core.json.serializer.RemovedComponentSerializer;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OptionalAttribute extends SaleItem<OptionalAttribute> {

    @SerializedName("flg_optional")
    private Boolean optional;

    @Override
    public JsonElement toJsonElement() {
        return (new RemovedComponentSerializer()).toJsonElement(this, null, null);
    }

    @Override
    public boolean isValid() {
        try {
            // Any parse failure, including a null id, is caught below; for example "42" is valid,
            // while "0" or "abc" is not.
            return Long.parseLong(getReferenceId()) > 0;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    public String getReferenceId() {
        return getId();
    }
}
