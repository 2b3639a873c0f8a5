package core.api.controller;

import app.system.FormatUtils;
import core.annotations.MethodHandler;
import core.data.mongo.TableDao;
import core.enums.EventType;
import core.enums.QueueState;
import core.kds.model.PageRequest;
import core.kds.model.TableCriteria;
import core.messaging.Response;
import core.model.JsonModel;
import core.order.Table;
import exceptions.TableNotFoundException;
import exceptions.ValidationException;

import org.json.JSONObject;

/**
 * Mesas: listagem e liberação das mesas que aguardam liberação
 */
public class TableController extends BaseController {

    private final TableDao tableRepository = new TableDao();

    @Override
    @MethodHandler(processor = TableCriteria.class)
    public Response index() throws Exception {
        final PageRequest<TableCriteria> request = request();

        return jsonResponse(request.toPageJson(tableRepository, JsonModel::toJson4));
    }

    @Override
    public void update(String id) throws Exception {
        Table table = tableRepository.findAvailableById(FormatUtils.parseIntegerOrNull(id));

        if (table == null) {
            throw new TableNotFoundException("table not found");
        }

        if (!table.isAwaitingRelease()) {
            throw new ValidationException("Mesa não está aguardando liberação.");
        }

        table.setStatus(QueueState.FREE.toString());
        tableRepository.updateStatus(table);
        table.sendRequest(EventType.UPDATED.toString());

        jsonResponse(new JSONObject(table.toJson4()));
    }
}
