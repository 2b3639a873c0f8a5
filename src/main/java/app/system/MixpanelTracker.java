/*
 * Holds one lazily created Mixpanel client and sends single events through it. track builds an
 * event message with the token-bound MessageBuilder, wraps it in a ClientDelivery and delivers it
 * at once, letting IOException reach the caller.
 */
package app.system;

import com.mixpanel.mixpanelapi.ClientDelivery;
import com.mixpanel.mixpanelapi.MessageBuilder;
import com.mixpanel.mixpanelapi.MixpanelAPI;

import java.io.IOException;

import org.json.JSONObject;

public class MixpanelTracker {
    protected static final String TOKEN = "YOUR_MIXPANEL_TOKEN";
    private static MixpanelTracker instance;
    /**
     * Bound to TOKEN at construction, so every event built through this builder carries it.
     */
    private final MessageBuilder messageBuilder = new MessageBuilder(TOKEN);
    private final MixpanelAPI mixpanelApi;
    
    private MixpanelTracker() {
        mixpanelApi = new MixpanelAPI();
    }
    
    /**
     * Synchronized so that concurrent first calls cannot create two instances; once set, the
     * instance is never replaced.
     */
    public static synchronized MixpanelTracker getInstance() {
        if (instance == null) {
            instance = new MixpanelTracker();
        }
        return instance;
    }
    
    public MessageBuilder getMessageBuilder() {
        return messageBuilder;
    }
    
    public MixpanelAPI getMixpanelApi() {
        return mixpanelApi;
    }
    
    public static void track(String distinctId, String eventName, JSONObject properties) throws IOException {
        // Criando uma mensagem de evento
        JSONObject message = MixpanelTracker.getInstance().getMessageBuilder().event(distinctId, eventName, properties);
        // Enviando a mensagem para o Mixpanel
        ClientDelivery clientDelivery = new ClientDelivery();
        clientDelivery.addMessage(message);
        MixpanelTracker.getInstance().getMixpanelApi().deliver(clientDelivery);
    }
    
}
