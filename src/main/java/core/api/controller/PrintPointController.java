/*
 * Serves print point records: listing them with paging, reading one, and creating or updating
 * them. Creation saves the entity locally and then submits a store job to the "pos" queue. Updates
 * are only submitted as an update job to that same queue.
 */
package core.api.controller;

import app.system.FormatUtils;
import core.annotations.MethodHandler;
import core.model.JsonModel;
import core.printer.model.PrintPoint;
import core.kds.model.DataSource;
import core.kds.model.PageRequest;
import core.kds.model.PrintPointFilter;
import core.data.mongo.PrintPointDao;
import core.jobs.api.PrintPointStoreJob;
import core.jobs.api.PrintPointUpdateJob;
import core.messaging.Response;
import core.queue.JobSubmitter;
import exceptions.NotFoundException;
import exceptions.ValidationException;
import exceptions.ValidationException2;

import org.json.JSONObject;

public class PrintPointController extends ResourceController<PrintPoint, PrintPointDao> {

    @Override
    public Response index() throws Exception {
        // Without print_point_id in the body, the request is treated as a paged listing built by
        // PageRequest with PrintPointFilter, and each item is rendered with toPrettyJson.
        if (!data().has("print_point_id")) {
            return storeResponse(new PageRequest<>(PrintPointFilter.class).buildResponse(data().toString(), (PrintPointDao) repository(), PrintPoint::toPrettyJson));
        }
        String printPointId = data().optString("print_point_id");
        // A key that is present but blank is rejected, unlike an absent key, which falls through
        // to the listing above.
        if (FormatUtils.isEmptyText(printPointId)) {
            throw new ValidationException2("print_point_id required");
        }
        PrintPoint printPoint = ((PrintPointDao) repository()).findActive(printPointId);
        if (printPoint == null) {
            throw new NotFoundException("print point");
        }
        // An is_json_api value of true selects the pretty JSON form; otherwise toJson4 is
        // returned.
        if (data().has("is_json_api")
                && data().optBoolean("is_json_api")) {
            return jsonResponse(new JSONObject(printPoint.toPrettyJson()));
        }
        return jsonResponse(new JSONObject(printPoint.toJson4()));
    }

    @Override
    @MethodHandler(processor = PrintPoint.class)
    public void store() throws Exception {
        PrintPoint printPoint = (PrintPoint) request();
        // A print point whose key is already stored is rejected before saving, so the store job is
        // submitted only for new keys.
        if (((PrintPointDao) repository()).existsByUniqueId(printPoint.getKey())) {
            throw new ValidationException("Tentativa de duplicação. Confira seu histórico.");
        }
        ((PrintPointDao) repository()).save(printPoint.toEntity());
        new JobSubmitter(new PrintPointStoreJob(printPoint.getKey(), printPoint.toJson4()), "pos");
    }

    @MethodHandler(processor = PrintPoint.class)
    public void enqueueUpdate(PrintPoint printPoint) throws Exception {
        new JobSubmitter(new PrintPointUpdateJob(printPoint.getKey(), printPoint.toJson4()), "pos");
    }

    @Override
    @MethodHandler(processor = PrintPoint.class)
    public void update(PrintPoint request) throws Exception {
        // Updates go straight to enqueueUpdate, and nothing is written to the repository here.
        enqueueUpdate((PrintPoint) request);
    }
}
