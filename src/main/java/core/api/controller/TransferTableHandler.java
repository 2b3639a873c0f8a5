/*
 * Moves selected items, whole or partial quantities, from requests on toTransfer into one new
 * order sheet appended to fromTransfer. Each transfer item is matched first among a request's
 * products, then among its combos. A partial move splits the original line, and any request left
 * with no active items is canceled. All checks that can abort the move run before the first
 * repository write. After both tabs and the table total are persisted, a best-effort job mirrors
 * the move onto kitchen-display orders and optionally stores the new sheet there. Both tabs are
 * then broadcast and toTransfer's ticket is returned.
 */
package core.api.controller;

import core.annotations.MethodHandler;
import core.sync.runner.BlockingRunner;
import core.sync.runner.ThrowingJob;
import core.model.transfer.TransferRequest;
import core.async.StateUpdateThread;
import core.order2.Order;
import core.order2.OrderStatusHistory;
import core.order.OrderSheet;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.data.mongo.AppSessionDao;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.KdsRepository;
import core.enums.CashRegisterStatus;
import core.enums.EventType;
import core.integration3.IntegrationFactory;
import core.jobs.api.KdsStoreJob;
import core.queue.JobSubmitter;
import exceptions.NotFoundException;
import exceptions.ValidationException2;
import app.system.FormatUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class TransferTableHandler extends BaseController {
    private final CustomerServiceDao repository = new CustomerServiceDao();

    @Override
    @MethodHandler(processor = TransferRequest.class)
    public void store() throws Exception {
        BlockingRunner.run(() -> {
            var transfer = (TransferRequest) request();
            var fromTransfer = repository.findActiveOrThrow(transfer.getTransferId());
            var toTransfer = repository.findActiveOrThrow(transfer.getCustomerServiceId());
            // One timestamp is shared by the new sheet, every moved item, emptied requests and
            // toTransfer's own update time.
            var transferDate = FormatUtils.nowDateTimeMillis();
            // The new sheet belongs to fromTransfer and points back to toTransfer through its
            // fromTransfer fields.
            var transferSheet = new OrderSheet();
            transferSheet.setUniqueId(UUID.randomUUID().toString());
            // The sheet goes after the existing requests: with 2 requests on fromTransfer it gets
            // order 3.
            transferSheet.setOrder(fromTransfer.getRequests().size() + 1);
            transferSheet.setCustomerServiceId(fromTransfer.getKey());
            transferSheet.setCustomerServiceName(fromTransfer.getCode());
            transferSheet.setTableName(fromTransfer.getTableName());
            transferSheet.setUserId(transfer.getUserId());
            transferSheet.setSellerId(transfer.getSellerId());
            transferSheet.setSellerName(transfer.getSellerName());
            transferSheet.setAppId(transfer.getAppId());
            transferSheet.setAppName(transfer.getAppName());
            transferSheet.setFromTransferId(toTransfer.getKey());
            transferSheet.setFromTransferName(toTransfer.getDisplayName());
            transferSheet.setOrder(fromTransfer.getRequests().size() + 1);
            transferSheet.setCustomerServiceId(fromTransfer.getKey());
            transferSheet.setCustomerServiceName(fromTransfer.getCode());
            transferSheet.setTableName(fromTransfer.getTableName());
            transferSheet.open();
            transferSheet.setCreatedAt(transferDate);
            transferSheet.setUpdatedAt(transferDate);
            // splitProducts and splitCombos map an original item id to the remainder line created
            // by a partial move; the kitchen-display step uses them to copy that remainder.
            // canceledItems collects requests emptied by the move.
            var splitProducts = new HashMap<String, Product>();
            var splitCombos = new HashMap<String, Combo>();
            var canceledItems = new ArrayList<OrderSheet>();
            // Numbers the lines of the new sheet 1, 2, 3… across products and combos, in the order
            // the transfer items arrive.
            var order = 0;
            for (var ts : transfer.getTransferItems()) {
                var itemTransferred = false;
                var oldRequest = toTransfer.findRequest(ts.getRequestId());
                // Amounts are handled as BigDecimal so the quantity comparisons below are exact.
                var transferAmount = FormatUtils.doubleToDecimalOrZero(ts.getAmount());
                for (var j = 0; j < oldRequest.getProducts().size(); j++) {
                    var oldProduct = oldRequest.getProducts().get(j);
                    // Only the first line with a matching offline id is used, because of the break
                    // at the end of this body.
                    if (!ts.getOfflineSaleProductId().equals(oldProduct.getOfflineProductId())) continue;
                    itemTransferred = true;
                    if (!oldProduct.isAvailable()) throw new NotFoundException("item");
                    var productAmount = new BigDecimal(oldProduct.getAmountText());
                    // Moving more than the line holds is rejected; for example, 3 from a line of 2
                    // fails.
                    if (transferAmount.compareTo(productAmount) > 0) {
                        throw new ValidationException2("A quantidade deve ser menor ou igual a " + productAmount + ".");
                    }
                    // The moved line is a JSON copy with a new id and the next sheet order.
                    // transferredFrom keeps the original id, which the integration cancel later
                    // restores.
                    var newProduct = (Product) new Product().fromJson2(oldProduct.toJson4());
                    newProduct.setOfflineProductId(FormatUtils.randomUuid());
                    newProduct.setOrder(++order);
                    newProduct.setTransferredFrom(oldProduct.getOfflineProductId());
                    newProduct.setAmountText(transferAmount.toPlainString());
                    transferSheet.getProducts().add(newProduct);
                    // Partial move example: the line holds 5 and 2 move. A new remainder line with
                    // 3 is inserted at index j, and the original drops to 2 and is stamped as
                    // transferred. When the whole quantity moves, no split is made and the copy
                    // keeps the original total.
                    if (transferAmount.compareTo(productAmount) < 0) {
                        var splitProduct = (Product) new Product().fromJson2(oldProduct.toJson4());
                        splitProduct.setOfflineProductId(FormatUtils.randomUuid());
                        splitProduct.setAmountText(productAmount.subtract(transferAmount).toPlainString());
                        splitProduct.updateTotal();
                        // Inserting at j shifts the original to j+1. The break below stops the
                        // loop before it could revisit it.
                        oldRequest.getProducts().add(j, splitProduct);
                        splitProducts.put(ts.getOfflineSaleProductId(), splitProduct);
                        oldProduct.setAmountText(transferAmount.toString());
                        oldProduct.updateTotal();
                        newProduct.updateTotal();
                    }
                    // These stamps apply to the original line whether it moved whole or in part.
                    oldProduct.setTransferredAt(transferDate);
                    oldProduct.setTransferredAmount(transferAmount.doubleValue());
                    oldProduct.setTransferredTo(newProduct.getOfflineProductId());
                    oldProduct.setSellerTransferId(transfer.getSellerId());
                    oldProduct.setSellerTransferName(transfer.getSellerName());
                    break;
                }
                // Combos are searched only when no product matched, with the same checks and split
                // rules.
                if (!itemTransferred) {
                    for (var j = 0; j < oldRequest.getCombos().size(); j++) {
                        var oldCombo = oldRequest.getCombos().get(j);
                        if (!ts.getOfflineSaleProductId().equals(oldCombo.getOfflineProductId())) continue;
                        itemTransferred = true;
                        if (!oldCombo.isAvailable()) throw new NotFoundException("item");
                        var productAmount = new BigDecimal(oldCombo.getAmountText());
                        if (transferAmount.compareTo(productAmount) > 0) {
                            throw new ValidationException2("A quantidade deve ser menor ou igual a " + productAmount + ".");
                        }
                        var newCombo = (Combo) new Combo().fromJson2(oldCombo.toJson4());
                        newCombo.setOfflineProductId(FormatUtils.randomUuid());
                        newCombo.setOrder(++order);
                        newCombo.setTransferredFrom(oldCombo.getOfflineProductId());
                        newCombo.setAmountText(transferAmount.toPlainString());
                        transferSheet.getCombos().add(newCombo);
                        if (transferAmount.compareTo(productAmount) < 0) {
                            var splitCombo = (Combo) new Combo().fromJson2(oldCombo.toJson4());
                            splitCombo.setOfflineProductId(FormatUtils.randomUuid());
                            splitCombo.setAmountText(productAmount.subtract(transferAmount).toPlainString());
                            splitCombo.updateTotal();
                            oldRequest.getCombos().add(j, splitCombo);
                            splitCombos.put(ts.getOfflineSaleProductId(), splitCombo);
                            oldCombo.setAmountText(transferAmount.toPlainString());
                            oldCombo.updateTotal();
                            newCombo.updateTotal();
                        }
                        oldCombo.setTransferredAt(transferDate);
                        oldCombo.setTransferredAmount(transferAmount.doubleValue());
                        oldCombo.setTransferredTo(newCombo.getOfflineProductId());
                        oldCombo.setSellerTransferId(transfer.getSellerId());
                        oldCombo.setSellerTransferName(transfer.getSellerName());
                        break;
                    }
                }
                // An id that matches neither list aborts the whole transfer. Nothing has been
                // persisted yet, only objects in memory changed.
                if (!itemTransferred) {
                    throw new NotFoundException("item");
                }
                oldRequest.setUpdatedAt(transferDate);
                if (oldRequest.getActiveProducts().isEmpty() && oldRequest.getActiveCombos().isEmpty()) {
                    // Cancel row on old transfer if with no active products
                    oldRequest.setStatusId(CashRegisterStatus.CANCELED.getValue());
                    oldRequest.setSellerCancelId(transfer.getSellerId());
                    oldRequest.setSellerCancelName(transfer.getSellerName());
                    oldRequest.setUpdatedAt(transferDate);
                    oldRequest.setCanceledAt(transferDate);
                    // Emptied requests are kept so their kitchen-display orders can be closed
                    // later.
                    canceledItems.add(oldRequest);
                }
            }
            // The receiving tab must be open; this is checked after the loop but still before any
            // write.
            if (!fromTransfer.isOpen()) throw new ValidationException2();
            if (fromTransfer.hasSourceTap()) {
                var integrationFactory = new IntegrationFactory();
                integrationFactory.createOrder(fromTransfer, transferSheet);
            }
            fromTransfer.getRequests().add(transferSheet);
            repository.addRequest(fromTransfer.applyDiscount(), transferSheet);
            // Notify the integration of the target transfer about the moved items
            if (toTransfer.hasSourceTap()) {
                // A JSON copy is used so that swapping ids below leaves transferSheet, already
                // stored, unchanged.
                var eventOrder = (OrderSheet) new OrderSheet().fromJson2(transferSheet.toJson4());
                // Restore the original item ids on the copy
                eventOrder.getProducts().forEach(sr -> sr.setOfflineProductId(sr.getTransferredFrom()));
                eventOrder.getCombos().forEach(sr -> sr.setOfflineProductId(sr.getTransferredFrom()));
                var integrationFactory = new IntegrationFactory();
                integrationFactory.cancelOrder(toTransfer, eventOrder);
            }
            // Persist the target transfer
            toTransfer.setUpdatedAt(transferDate);
            // All changes to toTransfer are persisted together: splits, transfer stamps and
            // canceled requests. The table total is then recalculated when the tab has a table id.
            repository.upsertConversation(toTransfer.applyDiscount());
            if (toTransfer.hasTableId())
                repository.recalculateTableTotal(toTransfer.getTableId(), null);
            // Kitchen-display updates are best effort; an exception is printed and the transfer
            // still responds.
            try {
                ThrowingJob.run(() -> {
                    // One history entry, status TRANSFERRED, is shared by every kitchen-display
                    // update in this job.
                    var historyItem = new OrderStatusHistory();
                    historyItem.setStatus("TRANSFERRED");
                    historyItem.setSellerId(transfer.getSellerId());
                    historyItem.setSellerName(transfer.getSellerName());
                    historyItem.setCreatedAt(toTransfer.getUpdatedAt());
                    historyItem.refreshCreatedAt();
                    var kdsRepository = new KdsRepository();
                    for (var ts: transfer.getTransferItems()) {
                        var offlineProductId = ts.getOfflineSaleProductId();
                        var splitProduct = splitProducts.get(offlineProductId);
                        var splitCombo = splitCombos.get(offlineProductId);
                        // Checks whether the moved id is a combo anywhere on toTransfer, which
                        // decides between the combo branch and the plain-product branch.
                        var combo = toTransfer.getRequests().stream().flatMap(r -> r.getCombos().stream()
                            .filter(c -> c.getOfflineProductId().equals(offlineProductId))).findFirst().orElse(null);
                        if (!FormatUtils.isNull(splitCombo) || !FormatUtils.isNull(combo)) {
                            if (!FormatUtils.isNull(splitCombo)) {
                                // For a split combo the kitchen-display order is found by the
                                // request id. Each available, non-final product whose id matches a
                                // component of the remainder combo gets a copy carrying that
                                // component's id, amount and total. The original product is marked
                                // TRANSFERRED.
                                var posOrder = kdsRepository.findByOriginId(ts.getRequestId());
                                if (FormatUtils.isNull(posOrder) || !posOrder.isActive()) {
                                    // An inactive order only gets its update time and an UPDATED
                                    // event, then the next item is processed.
                                    posOrder.setUpdatedAt(historyItem.getCreatedAt());
                                    posOrder.sendEvent(client().getId(), EventType.UPDATED);
                                    continue;
                                }
                                var productsToAdd = new HashMap<Integer, Product>();
                                for (var i = 0; i < posOrder.getProducts().size(); i++) {
                                    var p = posOrder.getProducts().get(i);
                                    if (!p.isAvailable() || p.isFinalStatus()) continue;
                                    var split = splitCombo.getComponents().stream()
                                            .filter(sp -> sp.getOfflineProductId().equals(p.getOfflineProductId())).findFirst().orElse(null);
                                    if (FormatUtils.isNull(split)) continue;
                                    var productCopy = (Product) p.copy();
                                    productCopy.setOfflineProductId(split.getOfflineProductId());
                                    productCopy.setAmountText(split.getAmountText());
                                    productCopy.setTotalValueText(split.getTotalValueText());
                                    productsToAdd.put(i, productCopy);
                                    p.getKdsHistory().add(historyItem);
                                    p.setKdsStatus(historyItem.getStatus());
                                }
                                // Copies are inserted after the scan, so indexes do not shift
                                // while the loop is still reading them.
                                productsToAdd.forEach((k, v) -> posOrder.getProducts().add(k, v));
                                kdsRepository.saveOrder(posOrder);
                                posOrder.setUpdatedAt(historyItem.getCreatedAt());
                                posOrder.sendEvent(client().getId(), EventType.UPDATED);
                            }
                            else {
                                // For a combo moved whole, each component's own kitchen-display
                                // order is updated. A failure on one component is ignored and the
                                // next is still processed.
                                for (var product: combo.getProducts()) {
                                    try {
                                        var posOrder = kdsRepository.findByOfflineProductId(product.getOfflineProductId());
                                        if (!FormatUtils.isNull(posOrder) && posOrder.isActive()) {
                                            kdsRepository.appendProductHistory(product.getOfflineProductId(), historyItem, false);
                                            posOrder.setUpdatedAt(historyItem.getCreatedAt());
                                            // The order is read again after the history append, so
                                            // nextPendingStatus sees the new entry. A non-empty
                                            // next status is recorded as a copy of the history
                                            // item. A finished order is also queued to the "pos"
                                            // store job.
                                            var nextStatus = kdsRepository.findByOfflineProductId(product.getOfflineProductId()).nextPendingStatus();
                                            if (!FormatUtils.isEmptyText(nextStatus)) {
                                                var historyCopy = (OrderStatusHistory) historyItem.copy();
                                                historyCopy.setStatus(nextStatus);
                                                kdsRepository.addHistoryWithStatus(posOrder.getKey(), historyCopy);
                                                if (posOrder.isFinished())
                                                    new JobSubmitter(new KdsStoreJob(posOrder.getKey(), posOrder.toJson4()), "pos");
                                            }
                                            posOrder.sendEvent(client().getId(), EventType.UPDATED);
                                        }
                                    }
                                    catch (Exception ignored) {}
                                }
                            }
                        }
                        else {
                            // A plain product's order is found by the moved id. Only active orders
                            // are touched.
                            var posOrder = kdsRepository.findByOfflineProductId(offlineProductId);
                            if (posOrder.isActive()) {
                                // A partial move inserts the remainder copy just before the
                                // matching product and saves once, then the break ends the scan.
                                if (!FormatUtils.isNull(splitProduct)) {
                                    for (var i = 0; i < posOrder.getProducts().size(); i++) {
                                        var p = posOrder.getProducts().get(i);
                                        if (!offlineProductId.equals(p.getOfflineProductId())) continue;
                                        var newP = (Product) p.copy();
                                        newP.setOfflineProductId(splitProduct.getOfflineProductId());
                                        newP.setAmountText(splitProduct.getAmountText());
                                        newP.setTotalValueText(splitProduct.getTotalValueText());
                                        posOrder.getProducts().add(i, newP);
                                        kdsRepository.saveOrder(posOrder);
                                        break;
                                    }
                                }
                                // The history, next-status and store-job steps below match the
                                // per-component ones in the combo branch.
                                kdsRepository.appendProductHistory(offlineProductId, historyItem, false);
                                posOrder.setUpdatedAt(historyItem.getCreatedAt());
                                var nextStatus = kdsRepository.findByOfflineProductId(offlineProductId).nextPendingStatus();
                                if (!FormatUtils.isEmptyText(nextStatus)) {
                                    var historyCopy = (OrderStatusHistory) historyItem.copy();
                                    historyCopy.setStatus(nextStatus);
                                    kdsRepository.addHistoryWithStatus(posOrder.getKey(), historyCopy);
                                    if (posOrder.isFinished())
                                        new JobSubmitter(new KdsStoreJob(posOrder.getKey(), posOrder.toJson4()), "pos");
                                }
                                posOrder.sendEvent(client().getId(), EventType.UPDATED);
                            }
                        }
                    }
                    // Each canceled request's active kitchen-display order gets the shared history
                    // entry and status. It is queued to the "pos" store job and announced with a
                    // CANCELED event.
                    for (var item: canceledItems) {
                        var posOrder = kdsRepository.findByOriginId(item.getKey());
                        if (!posOrder.isActive()) continue;
                        kdsRepository.appendHistoryAndStatus(item.getKey(), historyItem);
                        posOrder.setStatus("CANCELED");
                        posOrder.getHistory().add(historyItem);
                        posOrder.setStatus(historyItem.getStatus());
                        posOrder.setUpdatedAt(historyItem.getCreatedAt());
                        new JobSubmitter(new KdsStoreJob(posOrder.getKey(), posOrder.toJson4()), "pos");
                        posOrder.sendEvent(client().getId(), EventType.CANCELED);
                    }
                    var appSessionDao = new AppSessionDao();
                    var settings = appSessionDao.getSettingsFlags();
                    // With the display active, the new sheet is converted into a kitchen order. It
                    // is stored and announced when it converts, and either items-only mode is off
                    // or the order has items.
                    if (settings.isKdsActive()) {
                        var sheet = new Order().fillFromServiceOrder(transferSheet, fromTransfer).initialize();
                        if (!FormatUtils.isNull(sheet)) {
                            if (!settings.isKds() || sheet.hasItems()) {
                                new KdsRepository().saveOrder(sheet);
                                sheet.sendStatusEvent(null);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            new StateUpdateThread(toTransfer, transferSheet).start();
            fromTransfer.sendUpdate(client().getId(), EventType.UPDATED.toString());
            toTransfer.sendUpdate(client().getId(), EventType.UPDATED.toString());
            // The response is the ticket of toTransfer, the tab the items left.
            storeResponse(toTransfer.formatTicket(false));
        });
    }
}
