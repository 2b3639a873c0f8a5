package core.api.controller;

import app.system.FormatUtils;
import core.data.mongo.TableDao;
import core.messaging.Response;
import core.order.Table;
import exceptions.TableNotFoundException;
import exceptions.ValidationException2;

import org.json.JSONObject;

/**
 * Vínculo de um aplicativo (totem, tablet de mesa) a uma mesa
 */
public class TableLinkController extends BaseController {

    private final TableDao tableRepository = new TableDao();

    private Table findTable(String id) throws Exception {
        Table table = tableRepository.findActiveById(FormatUtils.parseIntegerOrNull(id));

        if (table == null) {
            throw new TableNotFoundException("table not found");
        }

        return table;
    }

    private Integer appId() throws Exception {
        Integer appId = data().optInt("app_id");

        if (FormatUtils.isZeroInteger(appId)) {
            throw new ValidationException2("required app_id");
        }

        return appId;
    }

    @Override
    public void update(String id) throws Exception {
        Table table = findTable(id);
        Integer appId = appId();

        // um aplicativo fica vinculado a uma única mesa
        tableRepository.unbindApp(appId);

        table.setAppId(appId);
        table.setAppName(data().optString("app_name"));
        tableRepository.bindApp(table);

        jsonResponse(new JSONObject(table.toJson4()));
    }

    @Override
    public void destroy(String id) throws Exception {
        Table table = findTable(id);

        if (table.getAppId() != null) {
            tableRepository.unbindApp(table.getAppId());
        }
    }

    @Override
    public void destroy() throws Exception {
        tableRepository.unbindApp(appId());
    }
}
