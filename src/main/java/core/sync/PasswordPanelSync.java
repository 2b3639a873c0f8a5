/*
 * Publishes open KDS orders and the password panel configuration to a realtime database.
 * getInstance creates one shared instance whose initialize checks that a password panel is active,
 * loads credentials, runs a removal at an empty child key under kds, resends the open orders from
 * one page of up to 10000 and sends the config. pushKdsOrder and pushConfig run on the caller's
 * thread, and while initialize keeps returning null each push retries it.
 */
package core.sync;

import core.annotations.ReadOnlyField;
import core.cloud.RealtimeDatabase;
import core.kds.model.KdsFilter;
import core.kds.model.PageRequest;
import core.order2.Order;
import core.beerpass.net.OrderPanel;
import core.beerpass.net.PosSettings;
import core.data.mongo.AppSessionDao;
import core.data.mongo.KdsRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static app.system.FormatUtils.isNull;
import static app.system.FormatUtils.toJsonIncludingAnnotated;

public class PasswordPanelSync {
    
    private static final Logger log = LoggerFactory.getLogger("password-panel-sync");
    
    public static final String CONFIGS_PATH = "configs";

    private static final String KDS_PATH = "kds";

    private static PasswordPanelSync instance;

    private RealtimeDatabase client;
    
    public synchronized static PasswordPanelSync getInstance() {
        if (instance == null)
            instance = new PasswordPanelSync().initialize();
        
        return instance;
    }
    
    public static void reset(){
        instance = null;
    }
    
    public static void pushKdsOrder(Order order) {
        PasswordPanelSync pps = getInstance();
        if(isNull(pps))
            return;
        
        // Passing true makes delivered or canceled orders remove their entry; initialize passes
        // false, so there such orders are just skipped.
        pps.sendKdsOrder(order, true);
    }

    public static void pushConfig(OrderPanel orderPanel) {
        PasswordPanelSync pps = getInstance();
        if(isNull(pps))
            return;
        
        pps.sendConfig(orderPanel);
    }

    public RealtimeDatabase getClient() {
        return client;
    }

    public void setClient(RealtimeDatabase client) {
        this.client = client;
    }
    
    private PasswordPanelSync initialize() {
        try {
            AppSessionDao appSessionDao = new AppSessionDao();
            PosSettings posSettings = appSessionDao.getSettingsFlags();
            if(!posSettings.hasActivePasswordPanel())
                return null;

            log.info("Iniciando painel de senha");

            setClient(new RealtimeDatabase("password-panel"));
            getClient().loadCredentials("push-notification/credentials-password-panel");
            
            getClient().removeChildValue(KDS_PATH, "");
            PageRequest<KdsFilter> filter = new PageRequest<>(KdsFilter.class);
            filter.setFilter(new KdsFilter());
            filter.setPage(1);
            // Only this one page is read, so orders beyond the first 10000 matching the empty
            // filter are not sent.
            filter.setPerPage(10000);
            
            new KdsRepository().search(filter)
                    .forEach(order -> sendKdsOrder(order, false));
            
            sendConfig(posSettings.getPasswordPanel());

            return this;
        } catch (Exception ex) {
            log.warn("Erro ao iniciar painel de senha", ex);
        }

        return null;
    }
    
    public void sendKdsOrder(Order order, boolean removeIfClosed) {
        // Entries are keyed by the order's origin id, so resending an order replaces its earlier
        // entry.
        if(order.isDelivered() || order.isCanceled()) {
            if (removeIfClosed)
                getClient().removeChildValue(KDS_PATH, order.getOriginId());
            
            return;
        }        
        
        getClient().setValue(
                KDS_PATH, 
                order.getOriginId(), 
                toJsonIncludingAnnotated(
                        ReadOnlyField.class, 
                        order, 
                        false
                )
        );
    }

    public void sendConfig(OrderPanel orderPanel) {
        // A null panel removes the config entry instead of writing one.
        if(!isNull(orderPanel))
            getClient().setValue(CONFIGS_PATH, "", orderPanel.toJson());
        else
            getClient().removeChildValue(CONFIGS_PATH, "");
    }
}
