/*
 * Maps the action strings carried by push events to constants; fromValue searches linearly and
 * returns null for an unknown or null action, which both event handlers treat as unhandled.
 */
package core.sync;

public enum PushEventType {
    SYNC_APP("sync-app"),
    NEW_CUSTOMER("new-customer"),
    SYNC_CUSTOMER("sync-customer"),
    EXPORT_LOGS("export-logs"),
    PRODUCT_STOCK_BALANCE("product-stock-balance-updated"),
    NEW_REQUEST("new-request");
    
    private final String value;
    
    PushEventType(String value) { 
        this.value = value; 
    }
    
    public static PushEventType fromValue(String value) {
        for (PushEventType item : values())
            if (item.getValue().equals(value))
                return item;
        
        return null;
    }

    public String getValue() {
        return value;
    }
}
