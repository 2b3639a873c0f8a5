/*
 * Serves the KDS order queue: index pages orders by KdsFilter, show renders one order, and update
 * appends a status change to an order's history. An update is checked against the order's status
 * sequence and persisted. It is queued for sync when the order finishes and announced as a status
 * event before the order is rendered back.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.data.mongo.KdsRepository;
import exceptions.ValidationException;
import exceptions.ValidationException2;
import core.jobs.api.KdsStoreJob;
import core.jobs.api.KdsUpdateJob;
import core.kds.model.KdsFilter;
import core.messaging.Response;
import core.model.JsonModel;
import core.order2.Order;
import core.order2.OrderStatusHistory;
import core.queue.JobSubmitter;
import core.sync.runner.ThrowingJob;

/**
 * Controller para ações de atualização na fila de pedidos do KDS
 */
public class KdsOrderController extends ResourceController<Order, KdsRepository> {


    @Override
    @MethodHandler(processor = KdsFilter.class)
    public Response index() throws Exception {
        return toResponse(paginate());
    }


    public Response renderKds(Order entity) {
        return toResponse(entity);
    }


    /**
     * Atualização da fila de pedidos do KDS
     */
    @Override
    @MethodHandler(processor = OrderStatusHistory.class)
    public void update(final String id) throws Exception {
        // The request is read before entering the job, so the lambda captures the parsed status as
        // a final local.
        final OrderStatusHistory status = request();

        ThrowingJob.run(() -> {
            final Order entity = ((KdsRepository) repository()).findByIdOrThrow(id);

            // Same ordering rule as item updates: a status earlier in the sequence than the
            // current one is rejected, and an equal one is reported as the current status.
            if (entity.getStatusSequence().indexOf(entity.getStatus()) > entity.getStatusSequence().indexOf(status.getStatus())) {
                throw new ValidationException2("Status inválido.");
            } else if (entity.getStatus().equals(status.getStatus())) {
                throw new ValidationException("Status atual.");
            }

            // The history always gets the entry, but the order status changes only when
            // isPendingNotification allows it for this status.
            entity.getHistory().add(status.refreshCreatedAt());

            if (entity.isPendingNotification(status.getStatus())) {
                entity.setStatus(status.getStatus());
            }

            entity.setUpdatedAt(status.getCreatedAt());

            ((KdsRepository) repository()).addHistory(entity.getKey(), status, entity.isPendingNotification(status.getStatus()));

            if (entity.isFinished()) {
                if (entity.isDelivered()) {
                    new JobSubmitter(new KdsUpdateJob(entity.getKey(), entity.toJson4()), "pos");
                } else {
                    new JobSubmitter(new KdsStoreJob(entity.getKey(), entity.toJson4()), "pos");
                }
            }

            // A forced notification passes null as the client id, while the normal path passes the
            // caller's id.
            if (status.isForceNotification()) {
                entity.sendStatusEvent(null);
            } else {
                entity.sendStatusEvent(client().getId());
            }

            // The response is built from the updated in-memory order, not from a fresh read.
            renderKds(entity);
        });
    }

    @Override
    public Response show(Order model) throws Exception {
        return renderKds((Order) model);
    }
}
