/*
 * Defines the contract that the socket and HTTP transports share: an id, a last-activity time with
 * a per-activity counter, a stored JSON message, and sending. Only socket, send, id, activity,
 * counter and message access are abstract. The rest have neutral defaults. App id, version,
 * compatibility version and hwnd are all read back from the stored message, so they stay null
 * until setMessage has been called.
 */
package core.connection;

import java.net.Socket;

import app.system.FormatUtils;
import app.system.JsonUtils;
import org.json.JSONObject;

public interface Connection {

    int DEFAULT_TIMEOUT = 50_000;

    default boolean isPersistent(){
        return true;
    }

    Socket getSocket();

    default void close() throws Exception {

    }

    default String receive() throws Exception {
        return null;
    }

    void send(String text) throws Exception;

    default String readLine(int timeout) throws Exception {
        return null;
    }

    String getId();

    long getLastActivity();

    int nextCounter();

    void resetActivity();

    default boolean isPending(){
        return false;
    }

    default void setKeepOpen(boolean keepOpen){

    }

    void setMessage(JSONObject message);

    JSONObject getMessage();

    default Integer getAppId(){
        return FormatUtils.isNull(this.getMessage()) ? null :
                JsonUtils.getJSONInt(getMessage(), "app_id");
    }

    default String getVersion(){
        return FormatUtils.isNull(this.getMessage()) ? null :
                JsonUtils.getJSONString(getMessage(), "version");
    }

    default Integer getCompatibilityVersion(){
        return FormatUtils.isNull(this.getMessage()) ? null :
                getMessage().optInt("compatibility_version");
    }

    /**
     * getCompatibilityVersion is null only when no message is stored, and that counts as
     * compatible. A message without the key yields 0 through optInt, so then only versions of 0 or
     * less pass. With a stored 5, version 3 passes and 6 fails.
     */
    default boolean isCompatible(int version){
        Integer currentVersion = this.getCompatibilityVersion();
        return FormatUtils.isNull(currentVersion) || version <= currentVersion;
    }

    default Long getHwnd(){
        return FormatUtils.isNull(this.getMessage()) ? null :
                getMessage().optLong("hwnd");
    }

    default void onClosed(){}
}
