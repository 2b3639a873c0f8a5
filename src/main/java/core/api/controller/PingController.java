/*
 * Answers a health ping with the server's address, version labels, host name and service mode,
 * plus company and app details when a current session terminal can be read from the database. A
 * database timeout may start the database service, and a request with 'localhost' set also starts
 * the barcode reader on a background thread.
 */
package core.api.controller;

import com.mongodb.MongoTimeoutException;

import core.barcodeReader.BarcodeReader;
import core.connection.Connection;
import core.messaging.Response;
import core.data.mongo.AppSessionDao;
import core.config.model.Terminal;
import app.system.FormatUtils;
import app.system.DatabaseService;
import config.AppConfig;

import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingController implements RestResource {
    private static final Logger logger = LoggerFactory.getLogger("ping-controller");

    @Override
    public Response index(Connection conn, JSONObject request) throws Exception {
        // The request is stored on the connection before anything else, so this happens even if
        // the rest of the ping fails.
        conn.setMessage(request);
        
        JSONObject response = new JSONObject();
        response.put("ip", FormatUtils.localIpAddress());
        response.put("version", "2.12.19");
        response.put("application_name", FormatUtils.serverVersionLabel());
        response.put("version_code", 72);
        response.put("version_name", "2.12.19");
        response.put("service_mode", AppConfig.serviceMode);
        response.put("hostname", FormatUtils.localHostName());
        
        Terminal sessionTerminal = null;
        try {
            sessionTerminal = new AppSessionDao().findCurrent();
            
        } catch(MongoTimeoutException e) {
            e.printStackTrace();
            // The database is only started from here in service mode or when a non-null request
            // sets 'internal', and only if it is not already running; a start failure is logged,
            // not thrown.
            boolean allowStartMongo = AppConfig.serviceMode || (!FormatUtils.isNull(request) && request.optBoolean("internal"));
            if (allowStartMongo && !DatabaseService.isRunning()) {
                try {DatabaseService.start();} catch(Exception e2) {logger.warn(e2.getMessage(), e2);}
            }
        }

        try {
            // A second lookup covers the case where the first one timed out; any exception in this
            // block downgrades the reply to BASIC with the error text and whether the database
            // service is down.
            if (FormatUtils.isNull(sessionTerminal)) {
                sessionTerminal = new AppSessionDao().findCurrent();
            }
            if (!FormatUtils.isNull(sessionTerminal)) {
                response.put("last_update", sessionTerminal.getLastUpdate());
                response.put("company", sessionTerminal.getGeneralSetting().getCompany().getConfig().getCompanyId());
                response.put("app_id", sessionTerminal.getGeneralSetting().getBasicInfo().getAppId());
                response.put("app_name", sessionTerminal.getGeneralSetting().getBasicInfo().getAppName());
                response.put("company_name", sessionTerminal.getGeneralSetting().getCompany().getConfig().getCompanyName());
                response.put("mode", "SERVER");
            } else {
                // putOpt with a null value adds nothing, so BASIC replies simply lack a 'company'
                // key.
                response.putOpt("company", null);
                response.put("mode", "BASIC");
            }
            
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            response.putOpt("company", null);
            response.put("error_database", e.getMessage());
            response.put("db_service_no_running", !DatabaseService.isRunning());
            response.put("mode", "BASIC");
        }
        
        if (!FormatUtils.isNull(request) && request.optBoolean("localhost")) {
            try {
                // Only the thread start is guarded here; exceptions inside the lambda happen on
                // the new thread and are not caught by this try.
                new Thread(() -> {
                    BarcodeReader.setHwnd(conn.getHwnd());
                    BarcodeReader.getInstance().start(true);
                }).start();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        
        return new Response(HttpURLConnection.HTTP_OK, response);
    }
}
