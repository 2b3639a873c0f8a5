package core.constants;

/**
 * Ações das mensagens enviadas aos aplicativos conectados (MessageSender).
 */
public enum MessageAction {
    NEW,
    UPDATED,
    UPDATE_POS_STATUS,
    UPDATE_KDS_STATUS,
    SYNC_START,
    APP
}
