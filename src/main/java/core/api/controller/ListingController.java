package core.api.controller;

import core.annotations.MethodHandler;
import core.category.Category;
import core.data.repository.account.AccountPlanRepository;
import core.kds.model.NamedTypeFilter;
import core.messaging.Response;

/**
 * Listagem do plano de contas disponível no PDV
 */
public class ListingController extends ResourceController<Category, AccountPlanRepository> {

    @Override
    @MethodHandler(processor = NamedTypeFilter.class)
    public Response index() throws Exception {
        return toResponse(paginate());
    }
}
