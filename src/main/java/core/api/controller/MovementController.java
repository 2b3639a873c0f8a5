/*
 * Exposes price lists as pages only: index hands the PriceListFilter-processed request to the
 * inherited paginate and wraps the page with toResponse.
 */
package core.api.controller;

import core.data.model.pricing.PriceList;
import core.data.mongo.PriceListDao;
import core.kds.model.PriceListFilter;
import core.messaging.Response;
import core.annotations.MethodHandler;

public class MovementController extends ResourceController<PriceList, PriceListDao> {

    @Override
    @MethodHandler(processor = PriceListFilter.class)
    public Response index() throws Exception {
        return super.toResponse(paginate());
    }
}
