package core.api.controller;

import core.annotations.MethodHandler;
import core.data.model.promotion.Promotion;
import core.data.mongo.PromotionDao;
import core.kds.model.TypesFilter;
import core.messaging.Response;

/**
 * Promoções vigentes
 */
public class PromotionController extends ResourceController<Promotion, PromotionDao> {

    @Override
    @MethodHandler(processor = TypesFilter.class)
    public Response index() throws Exception {
        return toResponse(paginate());
    }

    @Override
    public Response show(Promotion promotion) throws Exception {
        return toResponse(promotion);
    }
}
