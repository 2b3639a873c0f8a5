/*
 * Holds one stored queue entry: the queue name, its JobOptions payload, the attempt count, a lock
 * flag and a set of timestamps kept as strings. initialize is the step that gives a new job its
 * identity. It takes a fresh id from JobRepository and stamps createdAt and updatedAt with the
 * same instant, and getOriginal routes through it.
 */
package core.queue.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import core.data.mongo.JobRepository;
import app.system.FormatUtils;

/**
 * Representa um trabalho que será colocado na fila e eventualmente processado por um worker
 */
public class QueueJob implements JsonModel<QueueJob> {

    /**
     * Serialized under the JSON key _id, so the id written by initialize travels under that key.
     */
    @SerializedName("_id")
    private String id;
    @SerializedName("queue")
    private String queue;
    @SerializedName("payload")
    private JobOptions payload;
    /**
     * A primitive int, so a job whose JSON lacks attempts reads as 0 rather than null.
     */
    @SerializedName("attempts")
    private int attempts;
    @SerializedName("created_version")
    private String createdVersion;
    @SerializedName("log_locked")
    private boolean logLocked;
    @SerializedName("reservedAt")
    private String reservedAt;
    @SerializedName("availableAt")
    private String availableAt;
    @SerializedName("createdAt")
    private String createdAt;
    @SerializedName("updatedAt")
    private String updatedAt;

    @SuppressWarnings("unused")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @SuppressWarnings("unused")
    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    @SuppressWarnings("unused")
    public JobOptions getPayload() {
        return payload;
    }

    public void setPayload(JobOptions payload) {
        this.payload = payload;
    }

    @SuppressWarnings("unused")
    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    @SuppressWarnings("unused")
    public String getCreatedVersion() {
        return createdVersion;
    }

    public void setCreatedVersion(String createdVersion) {
        this.createdVersion = createdVersion;
    }

    @SuppressWarnings("unused")
    public boolean isLogLocked() {
        return logLocked;
    }

    public void setLogLocked(boolean logLocked) {
        this.logLocked = logLocked;
    }

    @SuppressWarnings("unused")
    public String getReservedAt() {
        return reservedAt;
    }

    public void setReservedAt(String reservedAt) {
        this.reservedAt = reservedAt;
    }

    @SuppressWarnings("unused")
    public String getAvailableAt() {
        return availableAt;
    }

    public void setAvailableAt(String availableAt) {
        this.availableAt = availableAt;
    }

    @SuppressWarnings("unused")
    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    @SuppressWarnings("unused")
    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Overwrites any existing id and creation time, and builds a new JobRepository on each call to
     * obtain the id. A second call replaces both again.
     */
    public QueueJob initialize() {
        this.id = new JobRepository().newUniqueId();
        this.createdAt = FormatUtils.nowDateTimeMillis();
        // Copies createdAt instead of reading the clock a second time, so a new job has equal
        // created and updated stamps.
        this.updatedAt = this.createdAt;
        return this;
    }

    /**
     * Mutates and returns this same instance with a fresh id and timestamps, rather than a
     * separate copy.
     */
    @Override
    public QueueJob getOriginal() {
        return this.initialize();
    }
}
