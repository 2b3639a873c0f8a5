/*
 * Drives a payment terminal gateway through one shared manager. Every call re-reads settings from
 * a properties file, then picks or builds the matching gateway driver. Payment, confirmation and
 * generic operations follow one order: clear the transaction, show the pending message, start the
 * request, pass each prompt to a caller handler, abort, then read back the transaction.
 * Installation runs on a background thread (run). Meanwhile install polls static flags once a
 * second and calls a caller action. Started drivers are cached in a static list, one per gateway
 * type.
 */
package tef;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

import tef.model.DocumentType;
import tef.model.GatewayType;
import tef.model.PaymentMethod;

public class TefManager implements Runnable {
    /**
     * Installation flags are shared between the thread started by install and its polling loop;
     * beginInstall sets them up and endInstall clears them.
     */
    private static boolean installing;
    private static boolean failed;
    private static String lastMessage;
    private static boolean finished;
    /**
     * Cache of started drivers, created lazily by obtainGateway and searched by GatewayType.
     */
    private static List<TefGateway> gateways;
    private TefTransaction transaction;
    private JSONObject config;
    private static TefManager instance;
    /**
     * Last step returned by the gateway's nextOperation; processOperations hands it to the
     * handler.
     */
    private TefSession session;
    /**
     * Shown before and after most gateway calls through showPendingMessage.
     */
    private String pendingMessage;
    private static TefLogger logger;

    public interface OperationHandler {
        public String operation(TefSession session) throws Exception;

    }
    public interface TefAction {
        public void execute() throws Exception;
    }
    public interface TefLogger {
        public void logTransaction (String log);

    }

    private TefManager() {
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized TefManager getInstance() {
        try {
            if (instance == null) {
                instance = new TefManager();
            }
        } catch (final Exception err) {
            err.printStackTrace();
        }
        return instance;
    }

    public static String getLastMessage() {
        return TefManager.lastMessage;
    }

    private static void setLastMessage(final String message) {
        TefManager.lastMessage = message;
    }

    public static void setLogger (TefLogger logCatcher) {
        logger=logCatcher;
    }
    public static void log (String msg) {
        // Without a registered logger, log messages are dropped.
        if (logger==null) return;
        logger.logTransaction(msg);
    }

    /**
     * Returns true only for the caller that switches installing from false to true. A second call
     * during a running install gets false and leaves the flags alone, so that caller just waits on
     * the existing thread.
     */
    private static synchronized boolean beginInstall() {
        final boolean current = TefManager.installing;
        if (TefManager.installing == false) {
            TefManager.installing = true;
            TefManager.failed = false;
            TefManager.finished = false;
            TefManager.setLastMessage("Iniciando instalação...");
        }
        return current == false;
    }

    private static synchronized void endInstall() {
        TefManager.installing = false;
        TefManager.failed = false;
        TefManager.finished = false;
    }

    public JSONObject getConfig() {
        return this.config;
    }

    public void setPendingMessage (String msg) {
        this.pendingMessage=msg;
    }
    /**
     * Optional keys that are missing become null. The server is set only when both server and port
     * exist, joined with a colon, e.g. server "tefhost" and port "4096" give "tefhost:4096".
     */
    private void configureGateway(final TefGateway gateway, final JSONObject config) {
        final String display = TefConstants.APP_NAME;
        final String version = TefConstants.VERSION;
        final String developer = TefConstants.DEVELOPER;

        final String document =
                (config.has("document") && config.get("document") != null
                        ? config.getString("document") : null);

        final String companyId =
                (config.has("company_id") && config.get("company_id") != null
                        ? config.getString("company_id") : null);

        final String capturePoint =
                (config.has("capture_point") && config.get("capture_point") != null
                        ? config.getString("capture_point") : null);

        final String server =
                (config.has("server") && config.get("server") != null
                        && config.has("port") && config.get("port") != null
                        ? config.getString("server") + ":" + config.getString("port")
                        : null);

        // Uses isNull so that an explicit JSON null counts as absent, unlike the has/get checks
        // above.
        final String usbport =
                (config.has("usb_port") && !config.isNull("usb_port")
                        ? config.getString("usb_port") : null);

        gateway.configure(display, version, developer, document, companyId,
                capturePoint, server, usbport);
    }

    /**
     * The gateway key must name a GatewayType constant; otherwise valueOf throws, and the catch
     * returns null. A cached driver is reused and is configured only if it still has no display
     * name. A new driver is configured before start and cached afterwards, so it is started once.
     */
    TefGateway obtainGateway(final JSONObject config) throws Exception {
        try {
            if (TefManager.gateways == null) {
                TefManager.gateways = new ArrayList<>();
            }
            final GatewayType type = GatewayType.valueOf(config.getString("gateway"));
            for (final TefGateway gateway : TefManager.gateways) {
                if (gateway.getType().equals(type)) {
                    if (gateway.getDisplayName() == null) {
                        configureGateway(gateway, config);
                    }
                    return gateway;
                }
            }
            final TefGateway gateway = GatewayType.createDriver(type);
            if (gateway == null) {
                return null;
            }
            configureGateway(gateway, config);
            gateway.start();
            TefManager.gateways.add(gateway);
            return gateway;
        } catch (final Exception err) {
            err.printStackTrace();
            return null;
        }
    }

    private TefGateway safeGateway(final JSONObject config) {
        TefGateway current = null;
        try {
            if (config == null) {
                return null;
            }
            final TefGateway gateway = obtainGateway(config);
            if (gateway == null) {
                return null;
            }
            return gateway;
        } catch (final Exception err) {
            err.printStackTrace();
            return current;
        }
    }

    /**
     * Reads the properties file again on each call. It yields null when loadConfig returns null
     * because capture_point or gateway is missing.
     */
    private TefGateway currentGateway() {
        return safeGateway(loadConfig());
    }

    public void setTimeout(int timeSeconds) {
         final TefGateway gateway = currentGateway();
         if (gateway != null) {
             gateway.setTimeout(timeSeconds);
         }
    }

    public void showMessage (String msg) {
        try{
            if (currentGateway()!=null) {
                currentGateway().showMessage(msg);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
    public void showPendingMessage () {
        showMessage(pendingMessage);
    }

    /**
     * Returns true when no transaction remains on the gateway after the abort. The finally block
     * refreshes the state and redisplays the pending message even when a step throws.
     */
    public boolean runOperation(final TefManager.OperationHandler handler) throws Exception {
        try{
            transaction = null;
            showPendingMessage();
            currentGateway().reset();
            processOperations(handler);
            abortOperation();
            refreshTransactionState();
            return transaction == null;
        } finally {
            refreshTransactionState();
            showPendingMessage();
        }
    }

    /**
     * Returns null when there is no gateway or processRequest refuses the document type; otherwise
     * it returns the gateway's receipt after every prompt is handled.
     */
    public String processTransaction(final DocumentType type, final TefManager.OperationHandler handler) throws Exception {
       try {
           showPendingMessage();
           if (currentGateway() == null) {
               return null;
           }
           if (currentGateway().processRequest(type) == false) {
               return null;
           }
           processOperations(handler);
           return currentGateway().getReceipt();
       } finally {
           showPendingMessage();
       }
    }

    /**
     * Stores the config for run. Only the caller whose beginInstall succeeds starts the thread.
     * The loop runs the action, sleeps a second and checks failed until run sets finished. A
     * failure becomes an exception carrying the last message. endInstall in finally resets the
     * flags so a later install can start.
     */
    public boolean install(final JSONObject config, final TefManager.TefAction action) throws Exception {
        try {
            final Thread thread = new Thread(this);
            this.config = config;
            if (beginInstall() == true) {
                thread.start();
            }
            // The action runs at least once before the first sleep, even if the install has
            // already finished.
            while (TefManager.finished == false) {
                action.execute();
                Thread.sleep(1000);
                if (TefManager.failed == true) {
                    throw new Exception(TefManager.getLastMessage());
                }
            }
        } finally {
            endInstall();
        }
        return true;
    }

    /**
     * Only when the gateway still awaits confirmation does it finish the pending steps, answering
     * null to each prompt. Returns true when no transaction is left.
     */
    public boolean cancelLastSale() throws Exception {
        transaction = null;
        showPendingMessage();
        if (currentGateway().needsConfirmation() == true) {
            processOperations((TefManager.OperationHandler) session -> null);
            abortOperation();
            refreshTransactionState();
        }
        return transaction == null;
    }

    public void abortOperation() throws Exception {
                if (currentGateway() == null) {
                    return;
                }
                currentGateway().abort();
    }

    public void refreshTransactionState() throws Exception {
        if (currentGateway() == null) {
            // With no gateway configured, the manager keeps no transaction.
            transaction = null;
            return;
        }
        transaction = currentGateway().getTransaction();
    }

    /**
     * Unlike runOperation and confirmTransaction, success here means a transaction is still
     * present after the abort.
     */
    public boolean sendPayment(final Double value, final PaymentMethod method,
                               final int deposit, final JSONObject properties,
                               final TefManager.OperationHandler handler) throws Exception {
        try {
            transaction = null;
            showPendingMessage();
            currentGateway().sendPayment(value, method, deposit, properties);
            processOperations(handler);
            abortOperation();
            refreshTransactionState();
            return transaction != null;
        } finally {
            refreshTransactionState();
            showPendingMessage();
        }
    }

    /**
     * The parameter shadows the field. The given transaction is handed to the gateway, and success
     * means the gateway no longer reports one afterwards.
     */
    public boolean confirmTransaction(final TefTransaction transaction,
                                      final TefManager.OperationHandler handler) throws Exception {
        try {
            this.transaction = null;
            showPendingMessage();
            currentGateway().setTransaction(transaction);
            processOperations(handler);
            abortOperation();
            refreshTransactionState();
            return this.transaction == null;
        } finally {
            refreshTransactionState();
            showPendingMessage();
        }
    }

    /**
     * Loads every property as a string into a fresh JSON object and stores it in config even when
     * incomplete. Returns null for an empty file, a missing file, or a missing capture_point or
     * gateway key.
     */
    public JSONObject loadConfig() {
        final JSONObject obj = new JSONObject();
        try {
            final Properties prop = new Properties();
            final File file = new File(TefConstants.PROPERTIES_FILE);
            if (file.exists() == true) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    prop.load(in);
                }
                // Values stay strings, which is why configureGateway reads port with getString.
                prop.forEach((key, value) -> {
                    obj.put(key.toString(), value.toString());
                });
            }
            config = obj;
            if (obj.isEmpty() || obj.has("capture_point") == false
                    || obj.has("gateway") == false) {
                return null;
            }
        } catch (final Exception err) {
            err.printStackTrace();
            return safeGateway(obj).getConfig();
        }
        return obj;
    }

    /**
     * With a config, each listed key except usb_port must be present, since getString throws
     * otherwise. A missing usb_port is saved as an empty string. A null config writes a file with
     * no keys, so later loadConfig calls return null.
     */
    public void saveConfig(final JSONObject config) throws Exception{
        final Properties prop = new Properties();
        if (config != null) {
            prop.setProperty("otp", config.getString("otp"));
            prop.setProperty("gateway", config.getString("gateway"));
            prop.setProperty("company_id", config.getString("company_id"));
            prop.setProperty("capture_point",   config.getString("capture_point"));
            prop.setProperty("server", config.getString("server"));
            prop.setProperty("port", config.getString("port"));
            prop.setProperty("document", config.getString("document"));
            prop.setProperty("usb_port", config.has("usb_port")
                    && !config.isNull("usb_port") ? config.getString("usb_port") : "");
        }
        try (OutputStream out = Files.newOutputStream(Paths.get(TefConstants.PROPERTIES_FILE))) {
            prop.store(out, null);
        }


    }

    public boolean setSafeMode(final boolean mode) throws Exception {
        showPendingMessage();
        currentGateway().setSafeMode(mode);
        showPendingMessage();
        return true;
    }

    public TefSession getCurrentSession() throws Exception {
        showPendingMessage();
        return currentGateway().getCurrentSession();
    }
    /**
     * Pulls steps until nextOperation returns null. For each step the handler's answer is passed
     * on, unless the session waits for input. In that case the answer is ignored and the gateway
     * is flushed.
     */
    private void processOperations(final TefManager.OperationHandler handler) throws Exception {
        while(hasNextOperation() == true) {
            final String input = handler.operation(session);
            if(session.isWaitingInput() == true) {
                currentGateway().flush();
            } else {
                currentGateway().processOperation(input);
            }
        }
    }

    public TefTransaction getTransaction() {
        return transaction;
    }

    private boolean hasNextOperation() throws Exception {
        session = currentGateway().nextOperation();
        return session != null;
    }

    @Override
    public void run() {
        try {
            setLastMessage("Instalando...");
            saveConfig(config);
            currentGateway().close();
            if (currentGateway().checkStatus() == true) {
                processOperations((TefManager.OperationHandler) operation -> null);
                currentGateway().abort();
            }
            setLastMessage(currentGateway().getMessage());
            TefManager.finished = true;
        } catch (final Exception err) {
            err.printStackTrace();
            // Captured before saveConfig(null) empties the file; after that, currentGateway would
            // find no config and return null.
            final TefGateway gateway = currentGateway();
            try {
                saveConfig(null);
            } catch (final Exception e) {
                e.printStackTrace();
            }
            TefManager.setLastMessage(gateway == null ? err.getMessage() : gateway.getMessage());
            // failed is set before finished, so that the polling loop in install sees the failure
            // and throws instead of returning true.
            TefManager.failed = true;
            TefManager.finished = true;
        }
    }

}
