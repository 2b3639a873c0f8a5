/*
 * Background thread that reloads a table by id, optionally fires an UPDATED notification for one
 * field, and hands the table to OrderManager.pushTable, which publishes it on yet another thread;
 * an unknown id ends the run with nothing sent.
 */
package core.async;

import core.order.Table;
import core.data.mongo.TableDao;
import core.enums.EventType;
import core.sync.OrderManager;

/**
 * Reloads a table and pushes it to the order manager.
 */
public class SaleUpdateThread extends Thread{
    
    private Integer tableId;
    private String fieldName;
            
    /**
     * With this constructor fieldName stays null, so only the push happens and no notification is
     * sent.
     */
    public SaleUpdateThread(Integer tableId){
       this.tableId = tableId; 
    }

     public SaleUpdateThread(Integer tableId, String fieldName){
       this.tableId = tableId;
       this.fieldName = fieldName;
    }
    
        
    @Override
    public void run() {
        Table table = new TableDao().findById(tableId);
        if(table == null)
            return;
        
        if(fieldName != null)
            table.sendNotification(fieldName, EventType.UPDATED.toString());
        
        OrderManager.pushTable(table);
    }
}
