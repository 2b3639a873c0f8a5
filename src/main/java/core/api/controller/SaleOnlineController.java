/*
 * Lists and shows sales by running online jobs on the request thread. index hands the filtered
 * page request to a job and serialises each sale of the job's paginator with toJsonString(false).
 * show returns the escaped JSON of the sale its job loaded.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.invoice.model.Sale;
import core.kds.model.PageRequest;
import core.kds.model.SaleFilter;
import core.jobs.api.SaleOnlineIndexJob;
import core.jobs.api.SaleOnlineShowJob;
import core.messaging.Response;

public class SaleOnlineController extends BaseController
{
    @Override
    @MethodHandler(processor = SaleFilter.class)
    public Response index() throws Exception
    {
        PageRequest request = (PageRequest) request();
        
        SaleOnlineIndexJob job = new SaleOnlineIndexJob(request);
        // run must finish before getPaginator is read, since the paginator comes from the job's
        // work.
        job.run();
        
        return jsonResponse(request.toPageJson(job.getPaginator(), (PageRequest.PageSerializer<Sale>) sale -> sale.toJsonString(false)));
    }
    
    @Override
    public Response show(String id) throws Exception
    {
        SaleOnlineShowJob job = new SaleOnlineShowJob(id);
        // The job must run before getSale is read.
        job.run();
        
        return jsonResponse(job.getSale().toEscapedJson());
    }
}
