/*
 * Handles an order that has been transferred. On its own thread it first sends a TRANSFERRED
 * update for the order, then rewrites each KDS order linked to the order's requests with transfer
 * data, and finally pushes the order to OrderManager. A failure on one request is printed and
 * skipped, so the other requests are still updated. Failures of the whole update step are printed,
 * and the push still happens afterwards.
 */
package core.async;

import app.system.FormatUtils;
import core.connection.Connection;
import core.order2.Order;
import core.order2.OrderStatusHistory;
import core.data.mongo.KdsRepository;
import core.enums.EventType;
import core.sync.OrderManager;
import core.sync.runner.ThrowingJob;

public class TransferThread extends Thread {

    private core.order.Order order;
    private Connection connection;

    public TransferThread(core.order.Order order, Connection connection) {
        this.order = order;
        this.connection = connection;
    }

    @Override
    public void run() {
        markTransferred();
        updateItems();
        OrderManager.pushCustomerService(order);
    }

    public void markTransferred() {
        order.sendUpdate(connection.getId(), EventType.TRANSFERRED.toString());
    }

    public void updateItems() {
        try {
            ThrowingJob.run(() -> {
                KdsRepository repository = new KdsRepository();

                // A single history entry, with one creation time, is shared by every updated KDS
                // order, which also take that time as their update time.
                OrderStatusHistory statusHistory = new OrderStatusHistory();
                statusHistory.setStatus("TRANSFERRED");
                statusHistory.setSellerId(order.getSellerTransferId());
                statusHistory.setSellerName(order.getSellerTransferName());
                statusHistory.setSourceTransferName(order.getSourceTransferName());
                statusHistory.refreshCreatedAt();

                order.getRequests().forEach(item -> {
                    try {
                        Order existingOrder = repository.findByOriginId(item.getKey());
                        // KDS orders that are no longer active are left unchanged and get no
                        // event.
                        if (!existingOrder.isActive()) {
                            return;
                        }

                        // The source transfer id is turned into a string, with "0" given as the
                        // fallback.
                        existingOrder.setFromTransferId(FormatUtils.integerToString(order.getSourceTransferId(), "0"));
                        // The old source name is saved as the from-transfer name before it is
                        // overwritten with the request's display name, so these two lines must
                        // stay in this order.
                        existingOrder.setFromTransferName(existingOrder.getSourceName());
                        existingOrder.setSourceName(item.getDisplayName());
                        existingOrder.setCode(String.valueOf(item.getOrder()));
                        existingOrder.setUpdatedAt(statusHistory.getCreatedAt());

                        repository.updateOrderInfo(existingOrder, statusHistory);
                        // The UPDATED event is sent only after the repository update; an exception
                        // before it means no event for that item.
                        existingOrder.sendEvent(connection.getId(), EventType.UPDATED);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
