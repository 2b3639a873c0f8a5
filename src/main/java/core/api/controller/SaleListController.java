/*
 * Exposes payment methods as a paginated list, with PaymentMethodFilter processing the request
 * before the inherited paginate runs.
 */
package core.api.controller;

import core.invoice.model.PaymentMethod;
import core.data.mongo.PaymentMethodDao;
import core.kds.model.PaymentMethodFilter;
import core.annotations.MethodHandler;
import core.messaging.Response;

public class SaleListController extends ResourceController<PaymentMethod, PaymentMethodDao> {

    @Override
    @MethodHandler(processor = PaymentMethodFilter.class)
    public Response index() throws Exception {
        return super.toResponse(paginate());
    }
}
