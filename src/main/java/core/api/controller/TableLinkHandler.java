/*
 * Moves one request between two active customer-service tabs. The request named by requestId is
 * read from toTransfer and cloned into fromTransfer under a new unique id. The original stays in
 * toTransfer, marked canceled and transferred, and the two records point at each other through
 * their transfer fields. Both sides are persisted, each preceded by its integration call when the
 * tab has a source tap. The kitchen-display order is then re-pointed at the clone, and both tabs
 * broadcast updates.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.sync.runner.BlockingRunner;
import core.sync.runner.ThrowingJob;
import core.model.service.CustomerServiceData;
import core.async.StateUpdateThread;
import core.order2.OrderStatusHistory;
import core.order.OrderSheet;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.KdsRepository;
import core.enums.CashRegisterStatus;
import core.enums.EventType;
import core.integration3.IntegrationFactory;
import exceptions.ApiException;
import app.system.FormatUtils;

import java.util.UUID;

public class TableLinkHandler extends BaseController {
    private final CustomerServiceDao repository = new CustomerServiceDao();

    @Override
    @MethodHandler(processor = CustomerServiceData.class)
    public void store() throws Exception {
        BlockingRunner.run(() -> {
            var d = (CustomerServiceData) request();
            var fromTransfer = repository.findActiveOrThrow(d.getTransferId());
            var toTransfer = repository.findActiveOrThrow(d.getCustomerServiceId());
            // Linking a tab to itself is rejected with error code 713.
            if (fromTransfer.getKey().equals(toTransfer.getKey()))
                throw new ApiException(713, "Pedido já vinculado a essa comanda.");
            var linkedRequest = toTransfer.findRequest(d.getRequestId());
            // This one timestamp also becomes the original's canceledAt and transferredAt below.
            linkedRequest.setUpdatedAt(FormatUtils.nowDateTimeMillis());
            // The clone is a deep copy made by a JSON round trip. A fresh uniqueId keeps it
            // distinct from the original.
            var newLinkedRequest = (OrderSheet) new OrderSheet().fromJson2(linkedRequest.toJson4());
            newLinkedRequest.setUniqueId(UUID.randomUUID().toString());
            newLinkedRequest.setFromTransferId(toTransfer.getKey());
            newLinkedRequest.setFromTransferName(toTransfer.getDisplayName());
            newLinkedRequest.setFromTransferOrder(linkedRequest.getOrder());
            // The clone is appended after the existing requests: with 3 requests already on
            // fromTransfer it gets order 4. The original keeps its old order as fromTransferOrder.
            newLinkedRequest.setOrder(fromTransfer.getRequests().size() + 1);
            newLinkedRequest.setCustomerServiceId(fromTransfer.getKey());
            newLinkedRequest.setCustomerServiceName(fromTransfer.getCode());
            newLinkedRequest.setTableName(fromTransfer.getTableName());
            fromTransfer.getRequests().add(newLinkedRequest);
            // The original is not removed; it remains on toTransfer as a canceled record whose
            // toTransfer fields point at the clone.
            linkedRequest.setStatusId(CashRegisterStatus.CANCELED.getValue());
            linkedRequest.setCanceledAt(linkedRequest.getUpdatedAt());
            linkedRequest.setTransferredAt(linkedRequest.getUpdatedAt());
            linkedRequest.setToTransferId(fromTransfer.getKey());
            linkedRequest.setToTransferName(fromTransfer.getDisplayName());
            linkedRequest.setToTransferOrder(newLinkedRequest.getOrder());
            linkedRequest.setSellerTransferId(d.getSellerId());
            linkedRequest.setSellerTransferName(d.getSellerName());
            // The integration order is created before the clone is persisted. The tab as returned
            // by applyDiscount is what gets stored.
            if (fromTransfer.hasSourceTap()) {
                var integrationFactory = new IntegrationFactory();
                integrationFactory.createOrder(fromTransfer, newLinkedRequest);
            }
            repository.addRequest(fromTransfer.applyDiscount(), newLinkedRequest);
            // On the giving side, the integration cancel likewise precedes persisting the canceled
            // original.
            if (toTransfer.hasSourceTap()) {
                var integrationFactory = new IntegrationFactory();
                integrationFactory.cancelOrder(toTransfer, linkedRequest);
            }
            repository.updateRequest(toTransfer.applyDiscount(), linkedRequest);
            // The kitchen-display relink is best effort: any exception is printed and the link
            // still completes.
            try {
                ThrowingJob.run(() -> {
                    var kdsRepository = new KdsRepository();
                    var historyItem = new OrderStatusHistory();
                    historyItem.setStatus("TRANSFERRED");
                    historyItem.setSellerId(linkedRequest.getSellerTransferId());
                    historyItem.setSellerName(linkedRequest.getSellerTransferName());
                    historyItem.setTransferCode(newLinkedRequest.getFromTransferName());
                    historyItem.refreshCreatedAt();
                    var posOrder = kdsRepository.findByOriginId(linkedRequest.getKey());
                    // An inactive kitchen-display order is left unchanged.
                    if (!posOrder.isActive()) return;
                    // The order's own key and old source name become its from-transfer fields
                    // before originId is pointed at the clone. Its code becomes the clone's order
                    // number.
                    posOrder.setFromTransferId(posOrder.getKey());
                    posOrder.setFromTransferName(posOrder.getSourceName());
                    posOrder.setOriginId(newLinkedRequest.getKey());
                    posOrder.setCode(String.valueOf(newLinkedRequest.getOrder()));
                    posOrder.setSourceName(newLinkedRequest.getDisplayName());
                    posOrder.setUpdatedAt(historyItem.getCreatedAt());
                    kdsRepository.updateOrderInfo(posOrder, historyItem);
                    kdsRepository.saveOrder(posOrder);
                    posOrder.sendStatusEvent(null);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            new StateUpdateThread(fromTransfer, newLinkedRequest).start();
            new StateUpdateThread(toTransfer, linkedRequest).start();
            fromTransfer.sendUpdate(client().getId(), EventType.UPDATED.toString());
            toTransfer.sendUpdate(client().getId(), EventType.UPDATED.toString());
            // The response is the canceled original, not the clone.
            storeResponse(linkedRequest.toJson5(false));
        });
    }
}
