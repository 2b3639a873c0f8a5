/*
 * Serves print log entries as pages: the PrintLogFilter-processed request builds a page JSON from
 * PrintLogDao, rendering each entry with toPrettyJson.
 */
package core.api.controller;

import core.data.mongo.PrintLogDao;
import core.kds.model.PrintLogFilter;
import core.kds.model.PageRequest;
import core.model.JsonModel;
import core.annotations.MethodHandler;
import core.messaging.Response;

public class ReportController extends BaseController {
    private final PrintLogDao paymentRepository = new PrintLogDao();

    @Override
    @MethodHandler(processor = PrintLogFilter.class)
    public Response index() throws Exception {
        return jsonResponse(((PageRequest<PrintLogFilter>)request()).toPageJson(paymentRepository, JsonModel::toPrettyJson));
    }
}
