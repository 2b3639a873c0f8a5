package core.maintenance;

import app.system.MessageSender;
import core.data.mongo.KdsControlRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Com algum KDS ativo, avisa os aplicativos para conferirem o status das suas sessões de KDS.
 */
public class KdsStatusChecker extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger("kds-status");

    public KdsStatusChecker() {
        start();
    }

    @Override
    public void run() {
        try {
            if (new KdsControlRepository().hasActive()) {
                MessageSender.sendKdsStatusUpdate();
            }
        } catch (Exception ex) {
            LOG.warn(ex.getMessage(), ex);
        }
    }
}
