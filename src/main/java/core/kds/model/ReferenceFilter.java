/*
 * Filter by types, statuses, a reference string and a from/to range, all set only by
 * deserialization. The list getters return a fresh, unstored empty list when the field is null, so
 * repeated calls give different objects and additions to them are lost.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ReferenceFilter implements Filter<ReferenceFilter> {

    @SerializedName("types")
    private List<String> types;

    @SerializedName("status")
    private List<String> status;

    @SerializedName("reference")
    private String reference;

    @SerializedName("from")
    private String from;

    @SerializedName("to")
    private String to;

    public List<String> getTypes() {
        return types == null ? new ArrayList<>() : types;
    }

    public List<String> getStatus() {
        return status == null ? new ArrayList<>() : status;
    }

    public String getReference() {
        return reference;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
