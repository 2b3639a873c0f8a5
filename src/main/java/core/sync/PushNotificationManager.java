/*
 * Listens to the push-notification realtime node and runs a sync action for each incoming event.
 * initialize, reached through getInstance, loads credentials and registers a child listener. The
 * listener dispatches the action through handleEvent, puts the boolean outcome on the node object
 * as syncronized and, when a notification id is present, queues a SyncNotificationJob with that
 * node. The static client is not cleared by reset.
 */
package core.sync;

import app.sync.SyncThread;
import core.api.controller.BackupController;
import core.cloud.RealtimeDatabase;
import core.data.mongo.AppSessionDao;
import core.jobs.api.CustomerSyncJob;
import core.jobs.api.StockBalanceUpdateJob;
import core.jobs.api.SyncNotificationJob;
import core.queue.JobSubmitter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static app.system.FormatUtils.isEmptyText;
import static app.system.FormatUtils.isNull;
import static app.system.FormatUtils.parseLongOrNull;

public class PushNotificationManager {
    
    private static final Logger log = LoggerFactory.getLogger("push-notification");
    
    private static PushNotificationManager instance;
    /**
     * Static and used by acknowledge; a later successful initialize replaces it.
     */
    private static RealtimeDatabase client;
    
    public synchronized static PushNotificationManager getInstance() {

        if (instance == null)
            instance = new PushNotificationManager().initialize();
        
        return instance;
    }
    
    public static void reset(){
        instance = null;
    }
    
    private PushNotificationManager initialize() {
        try {
            log.info("Inciando push notification");

            client = new RealtimeDatabase("push-notification");
            client.loadCredentials("push-notification/credentials");
            client.addChildListener((data, node) -> {
                JSONObject eventPayload = node.optJSONObject("data");
                // The outcome is put on the node before it is serialized below, so the queued job
                // carries it. A missing timestamp reads as 0, the epoch.
                node.put("syncronized", handleEvent(
                        data, 
                        node.optString("action"), 
                        node, 
                        eventPayload, 
                        new Date(node.optLong("timestamp"))
                ));
                
                String notificationId = node.optString("notification_id");
                if(!isEmptyText(notificationId))
                    new JobSubmitter(
                            new SyncNotificationJob(notificationId, node.toString()), 
                            "push"
                    );
            });
            
            return this;
        } catch (Exception ex) {
            log.warn("Erro ao iniciar push notification", ex);
        }
        
        return null;
    }

    /**
     * @return true - se houve sincronização e false - se não houve sincronização
     */
    protected boolean handleEvent(String data, String action, JSONObject json, JSONObject eventPayload, Date timestamp) {
        log.info("Novo evento {}", action);
        PushEventType type = PushEventType.fromValue(action);
        if(isNull(type))
            return false;
        
        // NEW_CUSTOMER and NEW_REQUEST fall to the default here and yield false; SmartMenuManager
        // is the one that dispatches them.
        switch (type){
            case SYNC_APP:
                return syncApp(timestamp);
            case SYNC_CUSTOMER:
                return syncCustomer(eventPayload, timestamp);
            case PRODUCT_STOCK_BALANCE:
                return syncStockBalance(json, timestamp);
            case EXPORT_LOGS:
                return syncDatabase(data, eventPayload);
            default:
                return false;
        }
    }
    
    public void acknowledge(String data) {
        client.removeValue(data);
    }

    /**
     * Metodo que chama o BackupController para fazer a exportação do banco de dados
     */
    public boolean syncDatabase(String data, JSONObject data1) {
        try {
            boolean completeDatabase = true;
            List<String> collections = null;
            
            // Defaults to a complete export with no collection list; null entries in collections
            // are skipped and the rest added through toString.
            if(!isNull(data1) && data1.has("complete_database"))
                completeDatabase = data1.optBoolean("complete_database");
            
            if(!isNull(data1) && data1.has("collections")) {
                collections = new ArrayList<>();
                
                for(Object item : data1.optJSONArray("collections")) {
                    if(isNull(item))
                        continue;
                    
                    collections.add(item.toString());
                }
            }
            
            AppSessionDao appSessionDao = new AppSessionDao();

            BackupController.exportDatabase(
                    appSessionDao.findCurrent(),
                    completeDatabase,
                    collections
            );
                    
            // The event entry is removed and true returned whether or not the export threw; a
            // failure is only logged.
            acknowledge(data);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        acknowledge(data);
        return true;
    }

    private boolean syncCustomer(JSONObject data, Date timestamp) {
        // optString yields an empty string for a missing id, which, like a null payload, returns
        // false without running the job.
        String customerId = isNull(data) ? null : data.optString("id");
        if(isEmptyText(customerId))
            return false;

        try {
            return new CustomerSyncJob(customerId).run();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Sincronização de app, a menos que a última atualização seja mais recente que o evento
     */
    public boolean syncApp(Date timestamp) {
        AppSessionDao appSessionDao = new AppSessionDao();
        // lastUpdate is read as epoch milliseconds. Example: lastUpdate 5000 and event timestamp
        // 8000 run a full sync, while lastUpdate 9000 skips it; a null parse result always syncs.
        Long lastUpdate = parseLongOrNull(appSessionDao.findCurrent().getLastUpdate());
        if(isNull(lastUpdate) || !new Date(lastUpdate).after(timestamp)){
            new SyncThread().sync();
            return true;
        }
            
        return false;
    }
    
    public boolean syncStockBalance(JSONObject data, Date timestamp) {
        // Reads product_id from the whole event node, not its data payload; the job is queued on
        // push and true returned without waiting for it.
        String productId = data.optString("product_id");
        if (isEmptyText(productId))
            return false;
        
        new JobSubmitter(new StockBalanceUpdateJob(productId), "push");
        return true;
    }

}
