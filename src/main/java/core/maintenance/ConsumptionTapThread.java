package core.maintenance;

import core.integration3.IntegrationBase;
import core.integration3.IntegrationFactory;
import core.integration3.IntegrationSyncThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sincronização periódica com a integração de chope (TAP) configurada: a mesma da rota sync-tap.
 */
public class ConsumptionTapThread extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger("sync-tap");

    public ConsumptionTapThread() {
        start();
    }

    @Override
    public void run() {
        try {
            IntegrationBase<?, ?> integration = new IntegrationFactory().getIntegration();
            if (integration != null) {
                new IntegrationSyncThread(integration);
            }
        } catch (Exception ex) {
            LOG.warn(ex.getMessage(), ex);
        }
    }
}
