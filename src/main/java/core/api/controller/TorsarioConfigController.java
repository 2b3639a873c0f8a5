package core.api.controller;

import core.messaging.Response;
import torsario.TerminalModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Modelos de terminal de retirada de pedidos disponíveis para cadastro
 */
public class TorsarioConfigController extends BaseController {

    @Override
    public Response index() {
        JSONArray manufacturers = new JSONArray();
        for (TerminalModel model : TerminalModel.values()) {
            manufacturers.put(new JSONObject()
                    .put("name", model.getLabel())
                    .put("value", model.name())
                    .put("port", model.getPort()));
        }
        return jsonResponse(new JSONObject().put("manufacturers", manufacturers));
    }
}
