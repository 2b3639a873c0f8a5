/*
 * Cancels a whole order on a background thread. It removes the order from the turnstile queue when
 * a terminal exists, sends a CANCELED update through the order, marks each request's active
 * kitchen-display order as canceled, and pushes the customer-service state. A single history entry
 * is built and shared by every request.
 */
package core.async;

import core.connection.Connection;
import core.order2.OrderStatusHistory;
import core.order.Order;
import core.data.mongo.KdsRepository;
import core.enums.EventType;
import core.jobs.api.KdsStoreJob;
import core.queue.JobSubmitter;
import core.sync.OrderManager;
import core.sync.runner.ThrowingJob;
import core.turnstile.TurnstileManager;

public class CancelOrderThread extends Thread {

    private final Order sale;
    private final Connection session;

    public CancelOrderThread(Order sale, Connection session) {
        this.sale = sale;
        this.session = session;
    }

    @Override
    public void run() {
        checkPrintQueue();
        markCanceled();
        notifyKitchen();
        OrderManager.pushCustomerService(sale);
    }

    public void markCanceled() {
        this.sale.sendUpdate(this.session.getId(), EventType.CANCELED.toString());
    }

    public void notifyKitchen() {
        try {
            ThrowingJob.run(() -> {
                KdsRepository kdsRepository = new KdsRepository();
                OrderStatusHistory history = new OrderStatusHistory();
                history.setStatus("CANCELED");
                history.setSellerId(sale.getSellerCancelId());
                // The timestamp is set once, so every request gets the same history instance and
                // the same createdAt as its updatedAt.
                history.refreshCreatedAt();
                sale.getRequests().forEach(request -> {
                    // Each request has its own try block, so one failed lookup or save does not
                    // stop the remaining requests.
                    try {
                        core.order2.Order kdsOrder = kdsRepository.findByOriginId(request.getKey());
                        if (!kdsOrder.isActive()) return;
                        kdsRepository.appendHistoryAndStatus(request.getKey(), history);
                        kdsOrder.getHistory().add(history);
                        kdsOrder.setStatus(history.getStatus());
                        kdsOrder.setUpdatedAt(history.getCreatedAt());
                        new JobSubmitter(new KdsStoreJob(kdsOrder.getKey(), kdsOrder.toJson4()), "pos");
                        kdsOrder.sendEvent(this.session.getId(), EventType.CANCELED);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkPrintQueue() {
        // Without a turnstile terminal, the queue is left unchanged.
        if (!TurnstileManager.hasTerminal())
            return;
        TurnstileManager.removeEntry(sale);
    }
}
