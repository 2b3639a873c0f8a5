/*
 * Serves cash-close check history records: index returns a paginated list filtered through
 * VoidFilter, and store saves the posted record after stamping its creation time.
 */
package core.api.controller;

import core.order.OrderSheetCheckHistory;
import core.data.mongo.OrderSheetCheckHistoryDao;
import core.kds.model.VoidFilter;
import core.annotations.MethodHandler;
import core.messaging.Response;

public class CashCloseController extends ResourceController<OrderSheetCheckHistory, OrderSheetCheckHistoryDao> {

    @Override
    @MethodHandler(processor = VoidFilter.class)
    public Response index() throws Exception {
        return super.toResponse(paginate());
    }

    @Override
    @MethodHandler(processor = OrderSheetCheckHistory.class)
    public void store() throws Exception {
        // The cast matches the processor class named on this method's annotation, and upsert2
        // receives the record returned by stampCreatedAt.
        OrderSheetCheckHistory orderSheetCheckHistory = (OrderSheetCheckHistory) request();
        repository().upsert2(orderSheetCheckHistory.stampCreatedAt());
    }

}
