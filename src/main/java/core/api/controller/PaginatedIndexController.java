/*
 * Serves a paginated index of Record models from CompanyRepository, with CompanyFilter named as
 * the request model and each record serialized through toJson4.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.category.Record;
import core.data.mongo.CompanyRepository;
import core.kds.model.CompanyFilter;
import core.messaging.Response;

public class PaginatedIndexController extends ResourceController<Record, CompanyRepository> {

    @MethodHandler(processor = CompanyFilter.class)
    @Override
    public Response index() throws Exception {
        return jsonResponse(paginate());
    }

}
