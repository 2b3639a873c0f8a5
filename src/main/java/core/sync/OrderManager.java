/*
 * Mirrors tables, customer services, closed sales and POS statuses into a realtime database under
 * the tables, commands, sales and pos nodes. getInstance builds one shared instance whose
 * initialize opens the client and writes a full snapshot of those records; while it returns null,
 * each later call retries. Each static push method starts a new thread that obtains the instance
 * and writes one record, so callers never wait on the network and writes may land in any order.
 * The save methods decide per record whether to set or remove its entry.
 */
package core.sync;

import core.annotations.ReadOnlyField;
import core.cloud.RealtimeDatabase;
import core.config.model.Terminal;
import core.kds.model.PageRequest;
import core.kds.model.PosOrderFilter;
import core.kds.model.SaleFilter;
import core.kds.model.TableCriteria;
import core.invoice.model.Sale;
import core.order.Order;
import core.order.Table;
import core.data.model.pos.PosStatus;
import core.beerpass.net.StoreSetup;
import core.data.mongo.AppSessionDao;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.PointOfSaleRepository;
import core.data.mongo.SaleDao;
import core.data.mongo.TableDao;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static app.system.FormatUtils.integerToStringOrNull;
import static app.system.FormatUtils.isEmptyText;
import static app.system.FormatUtils.isNull;
import static app.system.FormatUtils.parseIntOrZero;
import static app.system.FormatUtils.roundToCents;
import static app.system.FormatUtils.toJsonIncludingAnnotated;

public class OrderManager {
    
    private static final Logger log = LoggerFactory.getLogger("order-manager");
     
    private static final String TABLES_PATH = "tables";
    private static final String COMMANDS_PATH = "commands";

    public static final String SALES_PATH = "sales";
    public static final String POS_PATH = "pos";

    
    private static OrderManager instance;
    private RealtimeDatabase client;
    private PointOfSaleRepository posRepository;
    
    /**
     * Session read once in initialize; saveCustomerService takes its settings and app id from this
     * snapshot, so setting changes need reset and a new getInstance.
     */
    private Terminal sessionInfo;
    
    
    public synchronized static OrderManager getInstance() {        
        if (instance == null) {
            // initialize may return null, leaving instance null so the next call reruns the whole
            // initialization, snapshot included.
            instance = new OrderManager().initialize();
        }        
        return instance;
    }
    
    public static void reset(){
        instance = null;
    }
    
    public static void pushCustomerService(Order customerService) {
        new Thread(() -> {
            OrderManager orderManager = getInstance();
            if(isNull(orderManager))
                return;
            
            // Reloads the service by id instead of publishing the passed object; if it is no
            // longer found nothing is written.
            Order found = new CustomerServiceDao().findUngroupedById(customerService.getId());
            if(!isNull(found))
                orderManager.saveCustomerService(found);
        }).start();
    }
    
    public static void pushTable(Table table) {
        new Thread(() -> {
            OrderManager orderManager = getInstance();
            if(isNull(orderManager))
                return;
            
            orderManager.saveTable(table);
        }).start();
    }
    
    public static void pushSale(Sale invoice) {
        new Thread(() -> {
            OrderManager orderManager = getInstance();
            if(isNull(orderManager))
                return;
            
            orderManager.saveSale(invoice);
        }).start();
    }

    public static void pushPosOrder(PosStatus currentStatus) {
        new Thread(() -> {
            OrderManager orderManager = getInstance();
            if(isNull(orderManager))
                return;
            
            orderManager.savePosOrder(currentStatus);
        }).start();
    }
    
    private OrderManager initialize() {
        try {
            sessionInfo = new AppSessionDao().findCurrent();
            StoreSetup config = sessionInfo.getGeneralSetting();
             
            // With neither realtime customer service nor commands backup enabled the manager stays
            // unavailable and every push becomes a no-op.
            if(!config.getSetting().isCustomerServiceRealtime() && !config.getSetting().isCommandsBackup())
                return null;
            
            log.info("Inciando order manager");

            client = new RealtimeDatabase("order-manager");
            // Credentials are fetched for the company hash before any write; a failure here lands
            // in the catch and leaves the manager uninitialized.
            client.initFromCredentialsUrl("integrations/credentials/management", config.getCompany().getConfig().getHash());
            
            // Salva todas as mesas
            new TableDao().search(new PageRequest<TableCriteria>(TableCriteria.class))
                    .forEach(this::saveTable);
            
            // Salva todas as comandas
            new CustomerServiceDao().findAllByFilter(new PosOrderFilter())
                    .forEach(this::saveCustomerService);

            // Salva todas as vendas
            new SaleDao().findSalesByFilter(new SaleFilter())
                    .forEach(this::saveSale);

            // Each status of each point of sale goes through savePosOrder, which also republishes
            // that status's sales.
            new PointOfSaleRepository().queryFactory().findAll()
                    .forEach(pos -> pos.getStatuses().forEach(this::savePosOrder));

            return this;
        } catch (Exception ex) {
            log.warn("Erro ao iniciar order manager", ex);
        }
        
        return null;
    }
    
    public void saveTable(Table table) {
        // A non-empty deletedAt removes the table's entry; otherwise its JSON replaces the entry
        // keyed by the table id.
        if(!isEmptyText(table.getDeletedAt()))
            client.removeChildValue(
                    TABLES_PATH, 
                    integerToStringOrNull(table.getId())
            );
        else
            client.setValue(
                    TABLES_PATH, 
                    integerToStringOrNull(table.getId()), 
                    table.toJson(false)
            );        
    }
    
    public void saveCustomerService(Order customerService) {
        // With commands backup off nothing is written, even when the manager exists only for
        // realtime customer service.
        if(!sessionInfo.getGeneralSetting().getSetting().isCommandsBackup())
            return;
        
        // pega o id do servidor 
        String serverId = sessionInfo.getGeneralSetting().getBasicInfo().getAppId();

        // Example: app id 7, table 12 and service abc give server_7/with_table/table_12/abc;
        // without a table it is server_7/without_table/abc.
        String key = "server_" + serverId + "/" + (customerService.hasTable() ? "with_table/table_" + customerService.getTableId() : "without_table") + "/" + customerService.getId();
        
        // se e transferencia gera a key de origem
        if (!isEmptyText(customerService.getTransferId())){
            // A transfer first removes the entry under the previous table, or without_table, using
            // the same key layout; when source and target keys match, the write below recreates
            // it.
            String sourceId = "server_" + serverId + "/" + (!isNull((Object) customerService.getPreviousTableId()) ? "with_table/table_" + customerService.getPreviousTableId() : "without_table") + "/" + customerService.getId();
            client.removeChildValue(COMMANDS_PATH, sourceId);
        }
        
        if (customerService.isFinished() || !isEmptyText(customerService.getCanceledAt())) 
            client.removeChildValue(COMMANDS_PATH, key);
        else {
            
            JSONObject service = new JSONObject(toJsonIncludingAnnotated(ReadOnlyField.class, customerService, false));
            // Monetary totals are added as numbers rounded to cents, replacing whatever the
            // annotated serialization put under those keys.
            service.put("subtotal", roundToCents(customerService.getSubtotal()).doubleValue());
            service.put("service_tax", roundToCents(customerService.getServiceTax()).doubleValue());
            service.put("total_value", roundToCents(customerService.getTotalValue()).doubleValue());
            service.put("discount", roundToCents(customerService.getDiscountTotal()).doubleValue());
            service.put("paid", roundToCents(customerService.getPaidValue()).doubleValue());

            client.setValue(COMMANDS_PATH, key, service.toString());
        }
    }

    /**
     * Only closed sales are published: one that is neither canceled nor returned, or, even if it
     * is, one whose POS cannot be changed, has no POS id or is a waiter POS. Example: a closed,
     * canceled sale on a non-waiter POS that can change POS is removed; an open sale is always
     * removed.
     */
    public void saveSale(Sale invoice){
        // publica a venda quando ela se qualifica, senão remove
        if(((!invoice.isCanceled() && !invoice.isReturned()) && invoice.isClosed()) ||
                (invoice.isClosed() &&
                        (!invoice.canChangePos() || isEmptyText(invoice.getPosId()) || new PointOfSaleRepository().isWaiterPos(invoice.getPosId()))) )
            client.setValue(SALES_PATH, invoice.getId(), toJsonIncludingAnnotated(ReadOnlyField.class, invoice, false));

        else {
            client.removeChildValue(SALES_PATH, invoice.getId());
        }
    }

    public void savePosOrder(PosStatus currentStatus) {
        if(isNull(currentStatus))
            return;
        
        // Summaries cover sales since the status's openedAt; summaries, loaded flag and report are
        // set on the passed object itself before it is serialized under its sync key.
        currentStatus.setSalesSummaries(getPosRepository().listSalesSummaries(currentStatus.getId(),currentStatus.getOpenedAt()));
        currentStatus.setLoaded(true);
        currentStatus.setPosReport(getPosRepository().getPosReport(currentStatus.getId()));
        
        client.setValue(POS_PATH,
                currentStatus.getSyncKey(), 
                toJsonIncludingAnnotated(
                        ReadOnlyField.class, 
                        currentStatus, 
                        false
                )
        );

        // Without a cash session id only the status is published; otherwise its sales with status
        // codes 3 and 2 are republished through saveSale.
        if(isEmptyText(currentStatus.getCashSessionId()))
            return;
        
        SaleFilter saleFilter = new SaleFilter();
        saleFilter.setPosId(currentStatus.getId());
        saleFilter.setStatuses(parseIntOrZero("3"), parseIntOrZero("2"));
        
        new SaleDao().findSalesByFilter(saleFilter).forEach(this::saveSale);

    }

    /**
     * Created on first use and reused by later savePosOrder calls.
     */
    public PointOfSaleRepository getPosRepository() {
        if(isNull(posRepository))
            posRepository = new PointOfSaleRepository();
        
        return posRepository;
    }
}
