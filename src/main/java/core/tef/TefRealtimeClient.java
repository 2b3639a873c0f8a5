/*
 * Holds a single RealtimeDatabase client for TEF, which is created lazily with its credentials
 * loaded.
 */
package core.tef;

import core.cloud.RealtimeDatabase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TefRealtimeClient {
    private static final Logger LOG = LoggerFactory.getLogger("tef-realtime");
    private static TefRealtimeClient instance;
    private RealtimeDatabase client;

    private TefRealtimeClient() {
    }

    /**
     * If init fails this returns null, and instance stays null so that a later call tries again.
     */
    public static synchronized TefRealtimeClient getInstance() {
        if (instance == null) {
            instance = new TefRealtimeClient().init();
        }
        return instance;
    }

    /**
     * Returns null on any failure, which getInstance hands straight back to its caller.
     */
    private TefRealtimeClient init() {
        try {
            LOG.info("Inciando TEF Realtime");
            this.client = new RealtimeDatabase("tef-realtime");
            this.client.loadCredentials("realtime/smart-tef/credentials");
            return this;
        } catch (Exception e) {
            LOG.warn("Erro ao iniciar push notification", e);
            return null;
        }
    }

    public RealtimeDatabase getClient() {
        return client;
    }
}
