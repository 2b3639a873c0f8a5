package core.api.controller;

import core.annotations.MethodHandler;
import core.data.mongo.LogDao;
import core.kds.model.PageRequest;
import core.kds.model.ReferenceFilter;
import core.messaging.Response;
import core.model.JsonModel;
import core.model2.TransferRecord;
import exceptions.NotFoundException;

import org.json.JSONObject;

/**
 * Registros de comunicação (logs) do servidor
 */
public class LogController extends BaseController {

    private final LogDao logRepository = new LogDao();

    @Override
    @MethodHandler(processor = ReferenceFilter.class)
    public Response index() throws Exception {
        final PageRequest<ReferenceFilter> request = request();

        return jsonResponse(request.toPageJson(logRepository, JsonModel::toJson4));
    }

    @Override
    public Response show(String id) throws Exception {
        TransferRecord record = logRepository.findById(id);

        if (record == null) {
            throw new NotFoundException("log");
        }

        return jsonResponse(new JSONObject(record.toJson4()));
    }

    @Override
    public void store() throws Exception {
        TransferRecord record = (TransferRecord) new TransferRecord().parseOrThrow(data().toString());

        logRepository.save(record.stamp());

        jsonResponse(new JSONObject(record.toJson4()));
    }
}
