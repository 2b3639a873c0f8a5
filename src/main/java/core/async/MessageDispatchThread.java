/*
 * Delivers a message from a MessageBuilderCore. In async mode it is sent as pretty JSON through
 * ApiClient; otherwise it is wrapped in a code-999 Response and broadcast to the connections from
 * AppRegistry, filtered by target, destination and filterId. The setters return this for chaining
 * and take effect only if called before start.
 */
package core.async;

import app.system.ApiClient;
import app.system.FormatUtils;
import core.connection.AppRegistry;
import core.data.model.message.MessageBuilderCore;
import core.messaging.Response;

import java.io.IOException;

import org.json.JSONObject;

public class MessageDispatchThread extends Thread {

    private MessageBuilderCore listener;
    private boolean async;
    private String target;
    private String filter;
    private Integer filterId;

    public MessageDispatchThread(MessageBuilderCore listener) {
        this.listener = listener;
    }

    public MessageDispatchThread setAsync(boolean async) {
        this.async = async;
        return this;
    }

    public MessageDispatchThread setDestination(String filter) {
        this.filter = filter;
        return this;
    }

    public MessageDispatchThread setTarget(String target) {
        this.target = target;
        return this;
    }

    public MessageDispatchThread setFilterId(Integer filterId) {
        this.filterId = filterId;
        return this;
    }

    @Override
    public void run() {
        try {
            // Async mode ignores every filter and skips the broadcast.
            if (async) {
                ApiClient.send(listener.toPrettyJson());
                return;
            }
            // The payload is encoded once and reused for every connection.
            String payload = new Response(999, new JSONObject(listener.toJson4())).toEncodedString();
            AppRegistry.broadcast(connections -> {
                connections.forEach(connection -> {
                    // target names a connection to skip, such as the sender, not a recipient.
                    if (target != null && target.equals(connection.getId()))
                        return;
                    // The destination set through setDestination limits delivery to the one
                    // connection with that id.
                    if (filter != null && !filter.equals(connection.getId()))
                        return;
                    if (!FormatUtils.isNull((Object) filterId) && !connection.isCompatible(filterId))
                        return;
                    // Each send is caught on its own, so one failed connection does not stop
                    // delivery to the rest.
                    try {
                        connection.send(payload);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
