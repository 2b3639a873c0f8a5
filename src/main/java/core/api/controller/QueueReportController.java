/*
 * Pages the job queue: index builds one page from the JobRepository with the QueueTypeFilter
 * request and renders each job in its toJson4 form.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.data.mongo.JobRepository;
import core.kds.model.PageRequest;
import core.kds.model.QueueTypeFilter;
import core.messaging.Response;
import core.model.JsonModel;

public class QueueReportController extends BaseController {

    private final JobRepository reportRepository = new JobRepository();


    @Override
    @MethodHandler(processor = QueueTypeFilter.class)
    public Response index() throws Exception {
        final PageRequest<QueueTypeFilter> request = request();

        return jsonResponse(request.toPageJson(reportRepository, JsonModel::toJson4));
    }
}
