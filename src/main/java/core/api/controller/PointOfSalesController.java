/*
 * Lists, shows and updates points of sale through one PointOfSaleRepository. index pages
 * PointOfSaleFilter results from the repository's query factory, show returns a brief view or a
 * not-found error, and update edits only an open point of sale before handing it to a sync job.
 */
package core.api.controller;

import core.jobs.api.PointOfSalesUpdateJob;
import core.data.mongo.PointOfSaleRepository;
import core.data.model.pos.PointOfSale;
import core.kds.model.PointOfSaleFilter;
import core.model.JsonModel;
import core.kds.model.PageRequest;
import core.queue.JobSubmitter;
import core.messaging.Response;
import app.system.FormatUtils;
import exceptions.NotFoundException;
import core.annotations.MethodHandler;

public class PointOfSalesController extends BaseController {
    private final PointOfSaleRepository posRepository = new PointOfSaleRepository();

    @Override
    @MethodHandler(processor = PointOfSaleFilter.class)
    public Response index() throws Exception {
        return jsonResponse(((PageRequest<PointOfSaleFilter>)request()).toPageJson(posRepository.queryFactory(), JsonModel::toPrettyJson));
    }

    @Override
    public Response show(String posId) throws Exception {
        PointOfSale point = posRepository.findPointOfSaleBrief(posId);
        if (FormatUtils.isNull(point)) {
            throw new NotFoundException("point of sale not found");
        }
        return messageResponse(point.toPrettyJson());
    }

    @Override
    @MethodHandler(processor = PointOfSale.class)
    public void update(String posId) throws Exception {
        // Only an open point of sale can be updated; a closed id and an unknown id both give the
        // same not-found error.
        PointOfSale point = posRepository.findOpenPointOfSale(posId);
        if (point == null) {
            throw new NotFoundException("point of sale");
        }

        // Fields are filled from the raw request data rather than the processed object, then the
        // stamped record is saved before the job receives its key and JSON.
        point.fillFrom(data());
        posRepository.updatePointOfSale(point.stamp());
        new JobSubmitter(
            new PointOfSalesUpdateJob(point.getKey(), point.toJson()),
            "pos"
        );
    }
}
