package core.api.controller;

import core.messaging.Response;
import exceptions.ValidationException;
import tef.TefConstants;
import tef.TefManager;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuração do TEF local (pinpad): consulta, instalação e remoção
 */
public class TefConfigController extends BaseController {
    private static final Logger logger = LoggerFactory.getLogger("tef-config");

    /**
     * Mensagem padrão do pinpad, mostrada entre as transações
     */
    public static void applyDefaultMessage() {
        new Thread(() -> {
            try {
                TefManager tef = TefManager.getInstance();
                tef.setPendingMessage(TefConstants.APP_NAME);
                tef.showPendingMessage();
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }
        }).start();
    }

    @Override
    public Response index() throws Exception {
        JSONObject config = TefManager.getInstance().loadConfig();
        return jsonResponse(config == null ? new JSONObject() : config);
    }

    @Override
    public void store() throws Exception {
        TefManager tef = TefManager.getInstance();
        try {
            tef.install(data(), () -> pushMessage(TefManager.getLastMessage()));
        } catch (Exception e) {
            throw new ValidationException(e.getMessage());
        }
        messageResponse(TefManager.getLastMessage());
    }

    @Override
    public void destroy() throws Exception {
        TefManager tef = TefManager.getInstance();
        if (tef.loadConfig() == null) {
            throw new ValidationException("TEF não configurado.");
        }
        tef.saveConfig(null);
    }
}
