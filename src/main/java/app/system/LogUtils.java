/*
 * Sets up logging and error reporting at startup and sends analytics events. configureLogging
 * silences the Apache HTTP client logger, sets the root level from AppConfig and registers a
 * Bugsnag callback that adds company and device details to reports. sendEvent adds the same
 * details plus system information to event properties before MixpanelTracker delivers them, and
 * sendEventAsync retries that on a background thread. Both look up the current terminal through
 * AppSessionDao, and a failed lookup only drops those details.
 */
package app.system;

import com.bugsnag.Bugsnag;
import com.bugsnag.BugsnagAppender;
import com.bugsnag.Report;
import com.bugsnag.logback.BugsnagMarker;
import com.mongodb.MongoException;

import config.AppConfig;

import core.beerpass.net.CompanyConfig;
import core.config.model.Terminal;
import core.data.mongo.AppSessionDao;

import java.io.IOException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;

public class LogUtils {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("log-utils");
    
    public static void configureLogging() {
        final ch.qos.logback.classic.Logger apacheLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("org.apache.http");
        apacheLogger.setLevel(ch.qos.logback.classic.Level.OFF);
        
        final ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(ch.qos.logback.classic.Level.toLevel(AppConfig.logLevel));
        // Requires a logback appender named BUGSNAG on the root logger; without it getAppender
        // returns null and this line throws NullPointerException.
        final Bugsnag client = ((BugsnagAppender) rootLogger.getAppender("BUGSNAG")).getClient();
        client.setAppVersion("2.12.19");
        client.startSession();
        client.addCallback(report -> {
            // Reports caused by MongoException or Netty DecoderException are cancelled and never
            // sent. All others are sent, with the company tab filled only when a current terminal
            // exists.
            if((!(report.getException() instanceof MongoException)) && (!(report.getException() instanceof io.netty.handler.codec.DecoderException))) {
                // Any failure while reading the session is swallowed so that enrichment never
                // stops the report itself.
                try {
                    final Terminal currentTerminal = new AppSessionDao().findCurrent();
                    if(currentTerminal != null) {
                        final CompanyConfig companyConfig = currentTerminal.getGeneralDetails().getConfig();
                        report.addToTab("company", "Schema", companyConfig.getSchema());
                        report.addToTab("company", "Login Code", companyConfig.getLoginCode());
                        report.addToTab("company", "Company Name", companyConfig.getCompanyName());
                        report.addToTab("company", "Legal Name", companyConfig.getCompanyLegalName());
                        report.addToTab("company", "Company Id", companyConfig.getCompanyId());
                        report.addToTab("company", "Date Time", FormatUtils.nowDateTimeMillis());
                        report.addToTab("company", "Device-ID", currentTerminal.getKey());
                    }
                } catch(final Exception e) {
                    //empty
                }
            } else {
                report.cancel();
            }
        });
    }
    
    public static void sendEventAsync(final String distinctId, final String event, final JSONObject props) {
        // Each call starts a new thread and makes at most three attempts back to back, with no
        // pause between them. The loop exits on the first success, prints every failure and logs
        // an error only after the third.
        final Thread thread = new Thread(() -> {
            int retries = 0;
            while(retries < 3) {
                try {
                    sendEvent(distinctId, event, props);
                    break;
                } catch(final Exception e) {
                    e.printStackTrace();
                    retries++;
                    if(retries >= 3) {
                        LOGGER.error("mixpanel error", e);
                    }
                }
            }
        });
        thread.start();
    }
    
    /**
     * Mutates the caller's props in place. Company keys are added only when a session terminal is
     * found, while system, OS, Java and app version keys are always added, and later puts
     * overwrite earlier ones with the same key. IOException from delivery propagates so that
     * sendEventAsync can retry.
     */
    public static void sendEvent(final String distinctId, final String event, final JSONObject props) throws IOException {
        try {
            final Terminal currentTerminal = new AppSessionDao().findCurrent();
            if(currentTerminal != null) {
                final CompanyConfig companyConfig = currentTerminal.getGeneralDetails().getConfig();
                props.put("Schema", companyConfig.getSchema());
                props.put("Login Code", companyConfig.getLoginCode());
                props.put("Company Name", companyConfig.getCompanyName());
                props.put("Legal Name", companyConfig.getCompanyLegalName());
                props.put("Company Id", companyConfig.getCompanyId());
                props.put("Device-ID", currentTerminal.getKey());
            }
        } catch(final Exception e) {
            //empty
        }
        
        SystemHelper.getComputerSystemInfo().forEach(props::put);
        props.put("Operating System", SystemHelper.describeOs());
        props.put("Java Version", SystemHelper.describeJava());
        props.put("Version", AppConfig.version);
    
        MixpanelTracker.track(distinctId, event, props);
    }
    
    public static Marker createBugsnagMarker() {
        // Logging with this marker makes Bugsnag cancel the report, so the line is logged but not
        // reported.
        return new BugsnagMarker(Report::cancel);
    }
    
}
