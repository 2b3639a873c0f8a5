package core.api.controller;

import core.data.mongo.JobRepository;
import core.messaging.Response;

import org.json.JSONObject;

/**
 * Resumo das filas de processamento: cada fila com a quantidade de jobs pendentes
 */
public class JobsController extends BaseController {

    @Override
    public Response index() throws Exception {
        return jsonResponse(new JSONObject().put("data", new JobRepository().queueStatistics()));
    }
}
