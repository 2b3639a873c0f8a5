/*
 * Reports the startup check categories and the background jobs that are enabled, as one JSON
 * response.
 */
package core.service2;

import config.StartupChecks;
import core.api.controller.BaseController;
import core.enums.BackgroundJob;
import core.messaging.Response;
import app.system.FormatUtils;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class CustomerServiceController extends BaseController {
    @Override
    public Response index() throws Exception {
        // The "data" list holds each category's toJson output, parsed with parseOrgJsonObject. The
        // "jobs_config" list has one alias/path pair for each enabled BackgroundJob.
        return jsonResponse(new JSONObject()
                .put("data", StartupChecks.getCategories().stream().map(s -> FormatUtils.parseOrgJsonObject(s.toJson()))
                        .collect(Collectors.toList()))
                .put("jobs_config", Arrays.stream(BackgroundJob.values())
                        .filter(BackgroundJob::isEnabled).map(job -> new JSONObject()
                                .put("alias", job.getDescription())
                                .put("path", job.getJobClassName()))
                        .collect(Collectors.toList())));
    }
}
