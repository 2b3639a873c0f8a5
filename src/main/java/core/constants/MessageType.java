package core.constants;

/**
 * Tipos das mensagens enviadas aos aplicativos conectados (MessageSender).
 */
public enum MessageType {
    DELIVERY,
    CUSTOMER_SERVICE,
    CUSTOMER_SERVICE_WAVE,
    TABLE,
    INTEGRATION_BARCODE,
    KDS,
    COMPANY,
    POS,
    SERVER,
    STOCK,
    CUSTOMER
}
