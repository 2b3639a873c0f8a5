/*
 * Updates the kitchen display status of a single sale item. The request carries the item's offline
 * id and a new status. The owning order is loaded and the move is checked against the order's
 * status sequence, then the item history is appended. The order's own status advances only when
 * every other item already has the new status or a final one. Finished orders are queued for sync,
 * and a status event and the order status are sent back.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.data.mongo.KdsRepository;
import exceptions.ValidationException;
import exceptions.ValidationException2;
import core.invoice.model.Product;
import core.jobs.api.KdsStoreJob;
import core.jobs.api.KdsUpdateJob;
import core.model.offline.OfflineSaleStatus;
import core.order2.Order;
import core.order2.OrderStatusHistory;
import core.queue.JobSubmitter;
import core.sync.runner.ThrowingJob;
import org.json.JSONObject;

/**
 * Controller para ações de atualização dos itens em KDS
 */
public class KdsItemController extends BaseController {

    private final KdsRepository kdsRepository = new KdsRepository();


    @Override
    @MethodHandler(processor = OfflineSaleStatus.class)
    public void update(String offlineSaleId) throws Exception {
        ThrowingJob.run(() -> {
            final OfflineSaleStatus status = request();

            final Order entity = kdsRepository.findByOfflineProductId(status.getOfflineSaleProductId());

            // Status order is the index in getStatusSequence: for a sequence [A, B, C], an order
            // at B asked to go to A gives 1 > 0 and fails, while a request for B is reported as
            // the current status.
            if (entity.getStatusSequence().indexOf(entity.getStatus()) > entity.getStatusSequence().indexOf(status.getStatus())) {
                throw new ValidationException2("Status inválido.");
            } else if (entity.getStatus().equals(status.getStatus())) {
                throw new ValidationException("Status atual.");
            }

            // Starts true and turns false when any other item is neither at the requested status
            // nor in a final status; only while it stays true does the order itself change status.
            boolean pendingProductNotification = true;

            for (Product product : entity.getProducts()) {
                if (product.getOfflineSaleProductId().equals(status.getOfflineSaleProductId())) {
                    // The targeted item gets the same check as the order, so an item can neither
                    // move backwards nor repeat its status.
                    if (entity.getStatusSequence().indexOf(product.getKdsStatus()) > entity.getStatusSequence().indexOf(status.getStatus())) {
                        throw new ValidationException2("Status inválido.");
                    } else if (product.getKdsStatus().equals(status.getStatus())) {
                        throw new ValidationException("Status atual.");
                    }
                } else if (
                        !product.getKdsStatus().equals(status.getStatus())
                                && !product.isFinalStatus()
                ) {
                    pendingProductNotification = false;
                }
            }

            // The status payload becomes a history entry by converting it through its JSON form.
            final OrderStatusHistory history = (OrderStatusHistory) new OrderStatusHistory().fromJson2(status.toJson4());

            // The item history is persisted with a refreshed createdAt, and the pending flag is
            // passed along with it.
            kdsRepository.appendProductHistory(status.getOfflineSaleProductId(), history.refreshCreatedAt(), pendingProductNotification);

            if (pendingProductNotification) {
                entity.getHistory().add(history);
                entity.setStatus(history.getStatus());
            }

            // updatedAt follows the new history entry even when the order status itself stays the
            // same.
            entity.setUpdatedAt(history.getCreatedAt());

            // The in-memory products are brought in line with what was persisted, so the JSON
            // handed to the jobs below shows the new item status.
            for (Product product : entity.getProducts()) {
                if (status.getOfflineSaleProductId().equals(product.getOfflineSaleProductId())) {
                    product.setKdsStatus(history.getStatus());
                    product.getKdsHistory().add(history);
                }
            }

            // A finished order that is delivered is queued as an update on the pos queue; any
            // other finished order is queued as a store.
            if (pendingProductNotification && entity.isFinished()) {
                if (entity.isDelivered()) {
                    new JobSubmitter(new KdsUpdateJob(entity.getKey(), entity.toJson4()), "pos");
                } else {
                    new JobSubmitter(new KdsStoreJob(entity.getKey(), entity.toJson4()), "pos");
                }
            }

            entity.sendStatusEvent(client().getId());

            jsonResponse(new JSONObject().put("status", entity.getStatus()));
        });
    }
}
