/*
 * Serves consigned sales. index runs ConsignedIndexJob synchronously over the paged request and
 * returns its sales as a page, each sale serialized with toJsonString(false). update concludes one
 * consigned sale by id, passing the request sale's deep JSON to ConsignedConcludedJob.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.invoice.model.Sale;
import core.jobs.api.ConsignedConcludedJob;
import core.jobs.api.ConsignedIndexJob;
import core.kds.model.CreationFilter;
import core.kds.model.PageRequest;
import core.messaging.Response;
import exceptions.ValidationException;

public class ConsignedController extends BaseController {

    @MethodHandler(processor = CreationFilter.class)
    @Override
    public Response index() throws Exception {
        // The cast holds only when init has built a PageRequest, which it does when the handler's
        // model class is a Filter.
        PageRequest pageRequest = (PageRequest) request();
        // Roda o job
        ConsignedIndexJob job = new ConsignedIndexJob(pageRequest);
        job.run();
        //com a saida do job ele transforma em json
        return jsonResponse(pageRequest.toPageJson(job.getDataSource(), (PageRequest.PageSerializer<Sale>) sale -> sale.toJsonString(false)));
    }

    @MethodHandler(processor = Sale.class)
    @Override
    public void update(String uniqueId) throws Exception {
        Sale request = request();
        boolean result = false;
        // Exceptions from the job are printed and swallowed, leaving result false, so a thrown
        // error and a job that returns false both end in the same ValidationException.
        try {
            result = new ConsignedConcludedJob(uniqueId, request.toDeepJson()).run();
        }catch (Exception e){
            e.printStackTrace();
        }
        if (result)
            return;
        throw new ValidationException("Erro ao concluir o consignado");
    }

}
