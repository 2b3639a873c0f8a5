/*
 * Lists KDS stations page by page: the UnitFilter processor shapes the request, and the inherited
 * paginate works on the KdsControlRepository given as the type argument.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.data.mongo.KdsControlRepository;
import core.kds.model.UnitFilter;
import core.messaging.Response;
import core.order2.KdsStation;

public class KdsListController extends ResourceController<KdsStation, KdsControlRepository> {

    @Override
    @MethodHandler(processor = UnitFilter.class)
    public Response index() throws Exception {
        return toResponse(paginate());
    }
}
