package core.data.model.pos;

import core.model.JsonModel;

import org.json.JSONObject;

/**
 * Projeção de agregação com os campos gravados de um modelo: cada campo lido do caminho informado
 * (após o unwind) ou, sem caminho, apenas incluído.
 */
public final class FieldProjection {

    private FieldProjection() {
    }

    public static JSONObject of(JsonModel<?> model, String path) {
        JSONObject obj = new JSONObject(model.toJson4());
        for (String property : obj.keySet()) {
            obj.put(property, path == null ? (Object) 1 : path + property);
        }
        return obj;
    }
}
