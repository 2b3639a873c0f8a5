/*
 * Passes an abandoned sale from the store endpoint to a background job on the "pos" queue, keyed
 * by the sale's key and serialized to JSON, instead of saving it inline.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.invoice.model.Sale2;
import core.jobs.api.SaleAbandonStoreJob;
import core.queue.JobSubmitter;

public class SaleAbandonController extends BaseController {

    @Override
    @MethodHandler(processor = Sale2.class)
    public void store() throws Exception {
        Sale2 model = (Sale2) request();
        new JobSubmitter(new SaleAbandonStoreJob(model.getKey(), model.toJson()), "pos");
    }
}
