/*
 * Sends telemetry events to Firestore through a single FirestoreWriter. The writer is created
 * lazily and pointed at the metrics path of the current terminal's schema.
 */
package core.sync;

import core.cloud.FirestoreWriter;
import core.beerpass.net.CompanyConfig;
import core.config.model.Terminal;
import core.data.mongo.AppSessionDao;
import exceptions.ValidationException;
import app.system.FormatUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelemetryService {
    private static final Logger LOG = LoggerFactory.getLogger("telemetry");
    private static TelemetryService instance;
    private FirestoreWriter firestoreClient;

    /**
     * When init fails it returns null, so instance stays null and this call throws. The next call
     * retries the initialisation.
     */
    public static synchronized TelemetryService getInstance() throws Exception {
        if (instance == null) {
            instance = new TelemetryService().init();
        }
        if (FormatUtils.isNull(instance)) {
            throw new ValidationException("Erro ao telemetria");
        }
        return instance;
    }

    /**
     * Any failure, including a failed initialisation, is logged and swallowed, so callers never
     * get an exception from sending an event.
     */
    public static void sendEvent(String eventName, JSONObject eventData) {
        try {
            getInstance().firestoreClient.writeToDefaultCollection(eventName, eventData.toString());
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * A terminal whose config schema is "abc" gives the path "schemas/abc/metrics".
     */
    public static String buildMetricsPath(Terminal terminal) {
        CompanyConfig config = terminal.getGeneralDetails().getConfig();
        return String.format("schemas/%s/metrics", config.getSchema());
    }

    /**
     * Loads the current terminal session and initialises the writer's credentials against that
     * terminal's metrics path. It returns this on success and null on any failure.
     */
    public TelemetryService init() {
        try {
            LOG.info("Iniciando telemetria firestore");
            firestoreClient = new FirestoreWriter("telemetry-bucket.example");
            AppSessionDao appSessionDao = new AppSessionDao();
            Terminal terminal = appSessionDao.findCurrent();
            firestoreClient.initFromCredentialsUrl("integrations/credentials/firebase-pos",
                    buildMetricsPath(terminal));
            return this;
        } catch (Exception e) {
            LOG.error("Erro ao iniciar telemetria", e);
            return null;
        }
    }
}
