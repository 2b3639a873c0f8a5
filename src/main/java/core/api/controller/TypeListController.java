/*
 * Lists the options for label formats and receipt fields as name/value pairs, under types and
 * infos.
 */
package core.api.controller;

import core.enums.LabelFormat;
import core.enums.ReceiptField;
import core.messaging.Response;
import org.json.JSONArray;
import org.json.JSONObject;

public class TypeListController extends BaseController {

    @Override
    public Response index() {
        JSONObject json = new JSONObject();

        JSONArray types = new JSONArray();

        // Label formats use the enum constant name as both the shown name and the value.
        for (LabelFormat option : LabelFormat.values()) {
            JSONObject jsonOption = new JSONObject();
            jsonOption.put("name", option.name());
            jsonOption.put("value", option.name());

            types.put(jsonOption);
        }

        json.put("types", types);

        JSONArray infos = new JSONArray();

        // Receipt fields show their label but keep the constant name as the value, so the value
        // the client sends back matches an enum constant.
        for (ReceiptField option : ReceiptField.values()) {
            JSONObject jsonOption = new JSONObject();
            jsonOption.put("name", option.getLabel());
            jsonOption.put("value", option.name());

            infos.put(jsonOption);
        }

        json.put("infos", infos);

        return jsonResponse(json);
    }
}
