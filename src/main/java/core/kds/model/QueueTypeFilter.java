/*
 * Filter by types, queues and a from/to range, read-only after deserialization. A missing list
 * yields a new empty list on each call that is not stored, so adding to it leaves the filter
 * unchanged.
 */
package core.kds.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class QueueTypeFilter implements Filter<QueueTypeFilter> {

    @SerializedName("types")
    private List<String> types;

    @SerializedName("queues")
    private List<String> queues;

    @SerializedName("from")
    private String from;

    @SerializedName("to")
    private String to;

    public List<String> getTypes() {
        return types == null ? new ArrayList<>() : types;
    }

    public List<String> getQueues() {
        return queues == null ? new ArrayList<>() : queues;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
