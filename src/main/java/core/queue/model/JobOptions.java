/*
 * Holds the run settings of a queued job (a timeout, a maximum try count, a display name and a
 * handler string) plus the CommandData it carries, and serves as the payload type of QueueJob.
 */
package core.queue.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;

public class JobOptions implements JsonModel<JobOptions> {

    /**
     * Boxed Integers, so a key missing from the JSON stays null rather than becoming zero, and
     * callers must handle that.
     */
    @SerializedName("timeout")
    private Integer timeout;
    @SerializedName("maxTries")
    private Integer maxTries;
    @SerializedName("displayName")
    private String displayName;
    @SerializedName("handler")
    private String handler;
    @SerializedName("data")
    private CommandData data;

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Integer getMaxTries() {
        return maxTries;
    }

    public void setMaxTries(Integer maxTries) {
        this.maxTries = maxTries;
    }

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public CommandData getData() {
        return data;
    }

    public void setData(CommandData data) {
        this.data = data;
    }
}
