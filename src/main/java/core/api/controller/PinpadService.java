package core.api.controller;

import core.connection.Connection;
import core.messaging.Messenger;
import core.messaging.Response;
import tef.TefManager;
import tef.TefSession;
import tef.model.DocumentType;

import org.json.JSONObject;

/**
 * Operações do pinpad pelo TEF local, com as telas da transação levadas ao cliente que a pediu
 */
public class PinpadService {

    private static final PinpadService instance = new PinpadService();

    public static PinpadService getTefInstance() {
        return instance;
    }

    public String run(DocumentType type, TefManager.OperationHandler handler) throws Exception {
        return TefManager.getInstance().processTransaction(type, handler);
    }

    /**
     * Envia a mensagem do pinpad ao cliente (206) ou lê a resposta que ele já mandou: o valor digitado
     * em "response", ou "abort" para interromper a operação
     */
    public static String processTefInteraction(Connection conn, TefSession session) throws Exception {
        JSONObject message;
        try {
            if (conn.getSocket().getInputStream().available() == 0) {
                conn.send(new Response(206, new JSONObject().put("message", session.getMessage())).toEncodedString());
                return null;
            }
            message = new Messenger(conn).parseRequest(conn.receive());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (message != null && message.has("response") && !message.isNull("response")) {
            return message.get("response").toString();
        }
        if (message != null && message.optBoolean("abort")) {
            TefManager.getInstance().abortOperation();
        }
        return null;
    }
}
