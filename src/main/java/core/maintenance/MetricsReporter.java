package core.maintenance;

import app.system.SystemHelper;
import config.AppConfig;
import core.data.mongo.AppSessionDao;
import core.sync.TelemetryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Envia para a telemetria as métricas do servidor (memória, CPU, disco, banco), quando SEND_METRICS não as desliga.
 */
public class MetricsReporter extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger("telemetry");

    public MetricsReporter() {
        start();
    }

    @Override
    public void run() {
        if (!"true".equalsIgnoreCase(AppConfig.sendMetrics)) {
            return;
        }
        try {
            TelemetryService.sendEvent(new AppSessionDao().findCurrent().getKey(), SystemHelper.getDiagnostics());
        } catch (Exception ex) {
            LOG.warn(ex.getMessage(), ex);
        }
    }
}
