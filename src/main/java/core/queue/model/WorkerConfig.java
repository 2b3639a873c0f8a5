/*
 * Stores a worker's settings as final fields set once in the constructor. Only the QueueConsumer
 * can be attached afterwards, through setConsumer. The SerializedName keys give the JSON shape,
 * while the consumer is transient and so is left out of Gson output.
 */
package core.queue.model;

import com.google.gson.annotations.SerializedName;

import core.model.JsonModel;
import core.queue.QueueConsumer;

/**
 * Representa a configuração de um determinado worker. Essas configurações incluem o nome/alias, número de tentativas,
 * Timeout máximo para cada chamada, se o worker deve parar ao ficar vazio, etc.
 */
public class WorkerConfig implements JsonModel<WorkerConfig> {

    @SerializedName("name")
    private final String name;
    @SerializedName("alias")
    private final String alias;
    @SerializedName("tries")
    private final Integer tries;
    @SerializedName("timeout")
    private final Integer timeout;
    @SerializedName("stopWhenEmpty")
    private final boolean stopWhenEmpty;
    @SerializedName("needCloudConnection")
    private final boolean needCloudConnection;
    @SerializedName("sleep")
    private final Integer sleep;
    @SerializedName("fallback")
    private final String fallback;
    @SerializedName("log_locked")
    private final boolean logLocked;

    /**
     * Starts null and stays null until setConsumer is called. Because it is transient, Gson skips
     * it even though it has a SerializedName.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @SerializedName("consumer")
    private transient QueueConsumer consumer;

    /**
     * needCloudConnection is set to true for every instance whatever the arguments are. The
     * allowedInSingleDevice argument is stored as logLocked, the flag serialized as log_locked.
     */
    @SuppressWarnings("SameParameterValue")
    public WorkerConfig(String name, String alias, Integer tries, Integer timeout, boolean stopWhenEmpty, Integer sleep, String fallback, boolean allowedInSingleDevice) {
        this.name = name;
        this.alias = alias;
        this.tries = tries;
        this.timeout = timeout;
        this.stopWhenEmpty = stopWhenEmpty;
        this.needCloudConnection = true;
        this.sleep = sleep;
        this.fallback = fallback;
        this.consumer = null;
        this.logLocked = allowedInSingleDevice;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Integer getTries() {
        return tries;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public boolean isStopWhenEmpty() {
        return stopWhenEmpty;
    }

    public boolean isNeedCloudConnection() {
        return needCloudConnection;
    }

    public Integer getSleep() {
        return sleep;
    }

    public String getFallback() {
        return fallback;
    }

    public boolean isLogLocked() {
        return logLocked;
    }

    public QueueConsumer getConsumer() {
        return consumer;
    }

    public void setConsumer(QueueConsumer consumer) {
        this.consumer = consumer;
    }

}
