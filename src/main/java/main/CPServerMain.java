/*
 * Starts the server process: it logs version and environment details, turns the command-line flags
 * into static AppConfig settings, and then either hands off to the interface-only entry or
 * continues with server startup. Server startup runs on the Swing event thread. There it launches
 * the separate interface process, enforces the Java version, registers routes and core services,
 * and starts the heavier modules only once the Mongo session store reports at least one session.
 * AppConfig is the shared state, so applyArguments must run before any of its flags are read.
 */
package main;

import config.AppConfig;
import config.RouteRegistry;
import config.StartupChecks;

import app.system.FormatUtils;
import app.system.LogUtils;
import app.system.SchedulerService;
import app.system.SystemHelper;

import core.api.controller.TefConfigController;
import core.connection.AppRegistry;
import core.connection.Connection;
import core.connection.ConnectionPool;
import core.maintenance.CacheCleanupThread;
import core.maintenance.DatabaseRepair;
import core.data.mongo.AppSessionDao;
import core.data.mongo.CustomerServiceDao;
import core.integration.IntegrationLoader;
import core.torsario.DallaBexService;
import core.pricequery.PriceQueryService;
import core.queue.QueueSupervisor;
import core.sync.ManagerStartupThread;
import core.turnstile.TurnstileManager;
import core.update.Updater;

import com.mongodb.MongoTimeoutException;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CPServerMain {
    private static final Logger log = LoggerFactory.getLogger("main");

    public static void main(String[] args) {
        log.info("STARTED SERVER");
        log.info("INICIANDO CPSERVER: {}", FormatUtils.serverVersionLabel());
        log.info("VERSAO SISTEMA: {}", SystemHelper.describeOs());
        String javaVersion = SystemHelper.describeJava();
        log.info("VERSAO JAVA: {}", javaVersion);
        log.info(Arrays.toString(args));
        // This must run before the interfaceOnly and headless checks below, which read the flags
        // it sets.
        applyArguments(args);
        // A child started by VisualMain.startInterfaceProcess carries -interfaceOnly, so it lands
        // here and runs only the tray interface.
        if (AppConfig.interfaceOnly) {
            VisualMain.main(args);
            return;
        }
        LogUtils.configureLogging();
        if (!AppConfig.headless) {
            SystemHelper.applyUiTheme();
        }
        SwingUtilities.invokeLater(() -> {
            VisualMain.startInterfaceProcess(args);
            // The check compares against the exact string from describeJava. Exiting here also
            // runs the shutdown hook that startInterfaceProcess registered, which destroys the
            // interface process just launched.
            if (!"17.0.14 - Eclipse Adoptium (x86)".equals(javaVersion) && !AppConfig.skipVersionCheck) {
                log.error("java version inválid to 17.0.14 - Eclipse Adoptium (x86)");
                System.exit(0);
            }
            StartupChecks.loadCategories();
            RouteRegistry.registerAll();
            new AppRegistry();
            try {
                new Updater(() -> log.info(Updater.getStatus()));
                log.info(Updater.getStatus());
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
            TefConfigController.applyDefaultMessage();
            new QueueSupervisor();
            boolean modulesCalled = false;
            try {
                // With a session count of zero, startModules is not called at this point.
                if (new AppSessionDao().count() > 0) {
                    modulesCalled = true;
                    startModules();
                }
            } catch (MongoTimeoutException e) {
                e.printStackTrace();
                // retry up to five times while the database is unreachable
                for (int i = 0; i < 5 && !modulesCalled; i++) {
                    try {
                        FormatUtils.sleepSeconds(30);
                        if (new AppSessionDao().count() > 0) {
                            modulesCalled = true;
                            startModules();
                        }
                        break;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Arguments are read in order, and the last launch-mode flag wins: for "-whitelabel -tray" the
     * tray check sets isWhitelabel back to false and launchMode to "tray". Unrecognized arguments
     * are ignored, and apart from isWhitelabel no flag is ever set back to false.
     */
    public static void applyArguments(String[] args) {
        SystemHelper.loadServerConfig();
        for (String s : args) {
            if ("-whitelabel".equals(s)) {
                AppConfig.isWhitelabel = true;
                AppConfig.launchMode = "whitelabel";
            } else if ("-notWhitelabel".equals(s)) {
                AppConfig.isWhitelabel = false;
                AppConfig.launchMode = "default";
            } else {
                if ("-tray".equals(s)) {
                    AppConfig.isWhitelabel = false;
                    AppConfig.launchMode = "tray";
                }
                if ("-close".equals(s)) {
                    AppConfig.closeOnExit = true;
                }
                if ("-serviceMode".equals(s)) {
                    AppConfig.serviceMode = true;
                }
                if ("-notUpdate".equals(s)) {
                    AppConfig.skipUpdate = true;
                }
                if ("-interfaceOnly".equals(s)) {
                    AppConfig.interfaceOnly = true;
                }
            }
        }
    }

    /**
     * This is called only after a positive session count. The reservation release passes the id of
     * every connection AppRegistry lists at that moment, which relies on the AppRegistry created
     * earlier in main.
     */
    public static void startModules() {
        new ConnectionPool();
        new IntegrationLoader();
        new CacheCleanupThread();
        new DatabaseRepair();
        TurnstileManager.getInstance();
        new PriceQueryService();
        new DallaBexService();
        new CustomerServiceDao()
                .releaseAllReservations(AppRegistry.getConnections().stream()
                        .map(Connection::getId)
                        .collect(Collectors.toList()));
        new ManagerStartupThread();
        SchedulerService.start();
    }
}
