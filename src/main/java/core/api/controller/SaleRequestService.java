/*
 * Adds order sheets to an open customer service, and cancels either a whole sheet or a quantity of
 * one product or combo line in it. The stored record, the TAP integration, printing and the KDS
 * records are kept in step. store and destroy parse and validate the body, then run addItem or
 * cancelItem inside BlockingRunner.call. Both paths load the service through the shared
 * CustomerServiceDao and require it to be open. They then change the in-memory sheet, call the
 * integration when the service comes from TAP, persist, start print or update threads and
 * broadcast an UPDATED event. A partial cancel splits a line in two, and the canceled part is
 * inserted right after the original.
 */
package core.api.controller;

import core.jobs.api.KdsStoreJob;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.KdsRepository;
import core.connection.Connection;
import core.order.CancelRequest;
import core.order.Order;
import core.order.OrderSheet;
import core.order2.OrderStatusHistory;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.enums.CashRegisterStatus;
import core.enums.EventType;
import core.async.ItemListPrintThread;
import core.async.SaleUpdateThread;
import core.async.StateUpdateThread;
import core.integration3.IntegrationFactory;
import core.queue.JobSubmitter;
import core.sync.runner.BlockingRunner;
import core.sync.runner.ThrowingJob;
import core.messaging.Response;
import exceptions.ApiException;
import exceptions.NotFoundException;
import exceptions.ValidationException;
import exceptions.ValidationException2;
import app.system.FormatUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SaleRequestService implements RestResource {
    /**
     * Shared by addItem and cancelItem to load the service, detect duplicates and save sheets.
     */
    private final CustomerServiceDao repository;

    public SaleRequestService() {
        this.repository = new CustomerServiceDao();
    }

    /**
     * Cancels the whole sheet when the request names no offline product id, or else a quantity of
     * one product or combo line, and returns the updated sheet. A missing service, sheet or item
     * throws NotFoundException. A closed service, an oversized quantity or an invalid result
     * throws ValidationException2. An already canceled sheet is rejected as a duplicate attempt.
     */
    private OrderSheet cancelItem(Connection connection, CancelRequest model) throws Exception {
        Order customerService = repository.findUngroupedById(model.getCustomerServiceId());
        if (customerService == null) {
            throw new NotFoundException("customer service");
        }

        if (!customerService.isOpen())
            throw new ValidationException2("Atendimento cancelado ou finalizado.");

        // The sheet is matched by its key against the request id carried by the cancel request.
        OrderSheet savedRequest = customerService.getRequests()
                .stream()
                .filter(r -> r.getKey().equals(model.getRequestId()))
                .findAny()
                .orElse(null);

        if (savedRequest == null) {
            throw new NotFoundException("request");
        }

        if (savedRequest.isCanceled()) {
            throw new ValidationException("Tentativa de duplicação. Confira seu histórico.");
        }

        // One timestamp is reused for every canceledAt, updatedAt and history entry this call
        // writes, so all records of the cancellation agree.
        String currentTime = FormatUtils.nowDateTimeMillis();
        Product canceledProduct = null;
        Combo combo = null;
        // This is set only inside the item branch, so it stays false for a whole-sheet cancel and
        // routes that case into the full-cancel block below.
        boolean hasNonCanceledItems = false;
        if (model.getOfflineSaleProductId() != null) {
            boolean found = false;
            // BigDecimal keeps the quantity comparison exact, and compareTo ignores scale, so 2
            // and 2.00 count as equal.
            BigDecimal canceledAmount = new BigDecimal(model.getAmount());
            for (int i = 0; i < savedRequest.getProducts().size(); i++) {
                final Product product = savedRequest.getProducts().get(i);
                if (!model.getOfflineSaleProductId().equals(product.getOfflineSaleProductId())) {
                    continue;
                }

                // A matching line that is not active is rejected as not found instead of being
                // canceled again.
                if (!product.isActive()) {
                    throw new NotFoundException("item");
                }

                BigDecimal total = new BigDecimal(product.getAmountText());
                if (canceledAmount.compareTo(total) > 0) {
                    throw new ValidationException2("A quantidade deve ser menor ou igual a " + total + ".");
                }

                // Canceling the full quantity marks the existing line canceled in place.
                // canceledProduct is copied before the cancel fields are set, and that copy is
                // what goes to TAP and to printing.
                if (canceledAmount.compareTo(total) == 0) {
                    canceledProduct = (Product) new Product().fromJson2(product.toJson4());
                    product.setSellerCancelId(model.getSellerCancelId());
                    product.setCanceledAt(currentTime);
                    product.setSellerCancelName(model.getSellerCancelName());
                    product.setJustificationCancel(model.getJustificationCancel());
                } else {
                    final BigDecimal unitaryAmount = new BigDecimal(product.getUnitaryValueText());
                    canceledProduct = (Product) new Product().fromJson2(product.toJson4());
                    canceledProduct.setOfflineSaleProductId(FormatUtils.randomUuid());
                    canceledProduct.setAmountText(canceledAmount.toString());
                    canceledProduct.setSellerCancelId(model.getSellerCancelId());
                    canceledProduct.setOrder(product.getOrder());
                    canceledProduct.setTotalValueText(FormatUtils.formatMoneyPlain(unitaryAmount.multiply(canceledAmount)));
                    canceledProduct.setCanceledAt(currentTime);
                    canceledProduct.setSellerCancelName(model.getSellerCancelName());
                    canceledProduct.setJustificationCancel(model.getJustificationCancel());

                    product.setAmountText(total.subtract(canceledAmount).toPlainString());
                    product.updateTotal();
                    // Inserting while iterating causes no trouble here because the loop breaks
                    // right after.
                    savedRequest.getProducts().add(i + 1, canceledProduct);
                }
                found = true;
                break;
            }
            if (!found) {
                // Combos are searched only when no product line matched, and they follow the same
                // full-or-split rules as products.
                for (int i = 0; i < savedRequest.getCombos().size(); i++) {
                    Combo cb = savedRequest.getCombos().get(i);
                    if (!model.getOfflineSaleProductId().equals(cb.getOfflineSaleProductId())) {
                        continue;
                    }

                    if (!cb.isActive()) {
                        throw new NotFoundException("item");
                    }

                    BigDecimal total = new BigDecimal(cb.getAmountText());
                    if (canceledAmount.compareTo(total) > 0) {
                        throw new ValidationException2("A quantidade deve ser menor ou igual a " + total.toString() + ".");
                    }

                    if (canceledAmount.compareTo(total) == 0) {
                        combo = (Combo) new Combo().fromJson2(cb.toJson4());
                        cb.setSellerCancelId(model.getSellerCancelId());
                        cb.setCanceledAt(currentTime);
                        cb.setSellerCancelName(model.getSellerCancelName());
                        cb.setJustificationCancel(model.getJustificationCancel());
                    } else {
                        BigDecimal unitaryAmount = new BigDecimal(cb.getUnitaryValueText());
                        combo = (Combo) new Combo().fromJson2(cb.toJson4());
                        combo.setOfflineSaleProductId(FormatUtils.randomUuid());
                        combo.setAmountText(canceledAmount.toString());
                        combo.setSellerCancelId(model.getSellerCancelId());
                        combo.setOrder(cb.getOrder());
                        combo.setTotalValueText(FormatUtils.formatMoneyPlain(unitaryAmount.multiply(canceledAmount)));
                        combo.setCanceledAt(currentTime);
                        combo.setSellerCancelName(model.getSellerCancelName());
                        combo.setJustificationCancel(model.getJustificationCancel());

                        cb.setAmountText(total.subtract(canceledAmount).toPlainString());
                        cb.updateTotal();
                        savedRequest.getCombos().add(i + 1, combo);
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new NotFoundException("item");
            }
            // This is computed after the change. If no active product or combo remains, the
            // request is handled as a full sheet cancel below, even though only one item was
            // named.
            hasNonCanceledItems = !savedRequest.getActiveProducts().isEmpty() || !savedRequest.getActiveCombos().isEmpty();
        }

        // The changed sheet is validated before anything is sent to the integration or persisted.
        if (!savedRequest.isValid()) {
            throw new ValidationException2();
        }

        // Integra com TAP
        if (customerService.hasSourceTap()) {
            // TAP receives a copy of the sheet cut down to the single canceled line, marked
            // canceled when nothing active remains. For a whole-sheet cancel the copy keeps all
            // lines and is marked canceled.
            OrderSheet itemList = (OrderSheet) new OrderSheet().fromJson2(savedRequest.toJson4());
            if (!FormatUtils.isNull(canceledProduct)) {
                itemList.setProducts(new ArrayList<>());
                itemList.getProducts().add(canceledProduct);
            } else if (!FormatUtils.isNull(combo)) {
                itemList.setCombos(new ArrayList<>());
                itemList.getCombos().add(combo);
            }
            if (!hasNonCanceledItems) {
                itemList.setStatusId(CashRegisterStatus.CANCELED.getValue());
            }
            // This is called before any save, so an exception here aborts the cancel with nothing
            // persisted.
            new IntegrationFactory().cancelOrder(customerService, itemList);
        }

        // A partial cancel that leaves active items saves the already split sheet with only a new
        // updatedAt.
        if (model.getOfflineSaleProductId() != null && hasNonCanceledItems) {
            savedRequest.setUpdatedAt(currentTime);
            repository.updateRequest(customerService.applyDiscount(), savedRequest);
        }
        // This is the full cancel, reached for a whole-sheet request or when the last active item
        // was canceled. applyCancel stamps the request's cancel data onto the sheet before it is
        // saved.
        if (!hasNonCanceledItems) {
            savedRequest.applyCancel(model);
            savedRequest.setUpdatedAt(currentTime);
            savedRequest.setCanceledAt(currentTime);
            repository.updateRequest(customerService.applyDiscount(), savedRequest);

            // The print copy is taken from the saved state. When a single item caused the full
            // cancel, the copy is cut down to that item and marked canceled, so only the canceled
            // line is printed.
            OrderSheet toPrint = (OrderSheet) new OrderSheet().fromJson2(savedRequest.toJson4());
            toPrint.setAppName(model.getAppName());

            if (model.getOfflineSaleProductId() != null) {
                toPrint.setSellerCancelId(model.getSellerCancelId());
                toPrint.setStatusId(CashRegisterStatus.CANCELED.getValue());
                toPrint.setProducts(new ArrayList<>());
                toPrint.setCombos(new ArrayList<>());
                if (canceledProduct != null) {
                    toPrint.getProducts().add(canceledProduct);
                } else if (combo != null) {
                    toPrint.getCombos().add(combo);
                }
            }

            new ItemListPrintThread(customerService, toPrint)
                    .setSocket(connection.getSocket())
                    .start();

            // KDS updates are best effort: any exception inside the job is printed and swallowed,
            // and the cancel still returns normally.
            try {
                ThrowingJob.run(() -> {
                    OrderStatusHistory historyEntry = new OrderStatusHistory();
                    historyEntry.setStatus("CANCELED");
                    historyEntry.setSellerId(savedRequest.getSellerCancelId());
                    historyEntry.setSellerName(savedRequest.getSellerCancelName());
                    historyEntry.setCreatedAt(currentTime);

                    KdsRepository kdsData = new KdsRepository();
                    // The KDS order for the whole sheet is found by the sheet key. Only when it is
                    // active does it get the CANCELED history, a store job and a CANCELED event.
                    core.order2.Order o = kdsData.findByOriginId(savedRequest.getKey());
                    if (o.isActive()) {
                        kdsData.appendHistoryAndStatus(savedRequest.getKey(), historyEntry);

                        // The in-memory order is brought in line with what appendHistoryAndStatus
                        // stored, so the queued job and the event carry the new status.
                        o.setStatus(historyEntry.getStatus());
                        o.getHistory().add(historyEntry);
                        o.setStatus(historyEntry.getStatus());
                        o.setUpdatedAt(historyEntry.getCreatedAt());

                        new JobSubmitter(new KdsStoreJob(o.getKey(), o.toJson4()), "pos");

                        o.sendEvent(connection.getId(), EventType.CANCELED);
                    }
                });
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        } else {
            try {
                // This holds the canceled line's offline id. It equals the requested id when the
                // line was canceled whole and is the new random id when the line was split, and
                // that difference drives the branches below.
                String offlineId = null;
                if (!FormatUtils.isNull(canceledProduct) && !FormatUtils.isEmptyText(canceledProduct.getOfflineSaleProductId())) {
                    offlineId = canceledProduct.getOfflineSaleProductId();
                } else if (!FormatUtils.isNull(combo) && !FormatUtils.isEmptyText(combo.getOfflineSaleProductId())) {
                    offlineId = combo.getOfflineSaleProductId();
                }

                // These are final copies so the lambda can capture them.
                final String offlineProductId = offlineId;
                final Combo finalCombo = combo;

                ThrowingJob.run(() -> {
                    OrderStatusHistory newHistory = new OrderStatusHistory();
                    newHistory.setStatus("CANCELED");
                    newHistory.setSellerId(savedRequest.getSellerCancelId());
                    newHistory.setSellerName(savedRequest.getSellerCancelName());
                    newHistory.setCreatedAt(currentTime);
                    newHistory.refreshCreatedAt();

                    KdsRepository kdsService2 = new KdsRepository();
                    // If the combo was canceled whole (same offline id), every component's KDS
                    // entry gets the CANCELED history. Otherwise the split is mirrored onto the
                    // KDS order.
                    if (!FormatUtils.isNull(finalCombo)) {
                        if (model.getOfflineSaleProductId().equals(finalCombo.getOfflineSaleProductId())) {
                            // Components are handled one by one, and an exception on one only
                            // skips it so the rest are still processed.
                            for (Product p : finalCombo.getProducts()) {
                                try {
                                    core.order2.Order pendingOrder = kdsService2.findByOfflineProductId(p.getOfflineSaleProductId());
                                    if (FormatUtils.isNull(pendingOrder) || !pendingOrder.isActive()) {
                                        continue;
                                    }
                                    kdsService2.appendProductHistory(p.getOfflineSaleProductId(), newHistory, false);
                                    pendingOrder.setUpdatedAt(newHistory.getCreatedAt());
                                    // The order is reloaded after the append so that
                                    // nextPendingStatus sees the history just written. A non-empty
                                    // result is added to the order as a further status.
                                    core.order2.Order updatedOrder2 = kdsService2.findByOfflineProductId(p.getOfflineSaleProductId());
                                    String nextStatus = updatedOrder2.nextPendingStatus();
                                    if (!FormatUtils.isEmptyText(nextStatus)) {
                                        OrderStatusHistory statusCopy2 = (OrderStatusHistory) newHistory.copy();
                                        statusCopy2.setStatus(nextStatus);
                                        kdsService2.addHistoryWithStatus(pendingOrder.getKey(), statusCopy2);
                                        // Only an order that is finished gets a store job queued.
                                        if (pendingOrder.isFinished()) {
                                            new JobSubmitter(new KdsStoreJob(pendingOrder.getKey(), pendingOrder.toJson4()), "pos");
                                        }
                                    }
                                    pendingOrder.sendEvent(connection.getId(), EventType.UPDATED);
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                        } else {
                            // Partial combo cancel: the KDS order is found by the sheet's request
                            // id. The saved combo, still under the original id and with the
                            // reduced quantity, supplies each component's remaining amounts.
                            core.order2.Order pendingOrder2 = kdsService2.findByOriginId(model.getRequestId());
                            Combo savedCombo = savedRequest.getCombos()
                                    .stream()
                                    .filter(c -> c.getOfflineSaleProductId().equals(model.getOfflineSaleProductId()))
                                    .findFirst()
                                    .orElse(null);

                            if (!FormatUtils.isNull(pendingOrder2) && pendingOrder2.isActive() &&
                                    !FormatUtils.isNull(savedCombo)) {
                                // Canceled part of each pending component becomes a new item right after the original
                                Map<Integer, Product> newItem1 = new HashMap<>();
                                for (int i = 0; i < pendingOrder2.getProducts().size(); i++) {
                                    Product p = pendingOrder2.getProducts().get(i);
                                    if (!p.isActive() || p.isFinalStatus()) {
                                        continue;
                                    }

                                    final String offId = p.getOfflineSaleProductId();
                                    Product c2 = savedCombo.getComponents().stream().filter(c -> c.getOfflineSaleProductId().equals(offId)).findFirst().orElse(null);
                                    if (FormatUtils.isNull(c2)) {
                                        continue;
                                    }

                                    Product copy = (Product) p.copy();
                                    copy.getHistory().add(newHistory);
                                    copy.setKdsStatus(newHistory.getStatus());
                                    // The canceled copy takes the original id plus "_1" and the
                                    // CANCELED status. The original keeps its id and takes the
                                    // remaining amount and total from the matching saved
                                    // component.
                                    copy.setOfflineSaleProductId(copy.getOfflineSaleProductId() + "_1");
                                    newItem1.put(i + 1, copy);
                                    p.setAmountText(c2.getAmountText());
                                    p.setTotalValueText(c2.getTotalValueText());
                                }
                                // Insertions gathered in the map are applied only after the loop,
                                // so the list is not changed while it is being indexed.
                                newItem1.forEach((k2, i) -> {
                                    pendingOrder2.getProducts().add(k2, i);
                                });
                                kdsService2.saveOrder(pendingOrder2);
                            }
                            pendingOrder2.sendEvent(connection.getId(), EventType.UPDATED);
                        }
                        // Every combo case ends here, so the code below handles product lines
                        // only.
                        return;
                    }

                    // This stays null when the offline id is empty, and then the KDS step below is
                    // skipped.
                    core.order2.Order pendingOrder = null;

                    // Whole-line cancel: the KDS order is found by the line's own offline id.
                    if (!FormatUtils.isEmptyText(offlineProductId) && offlineProductId.equals(model.getOfflineSaleProductId())) {
                        pendingOrder = kdsService2.findByOfflineProductId(offlineProductId);
                    } else if (!FormatUtils.isEmptyText(offlineProductId) && !offlineProductId.equals(model.getOfflineSaleProductId())) {
                        pendingOrder = kdsService2.findByOfflineProductId(model.getOfflineSaleProductId());
                        if (!FormatUtils.isNull(pendingOrder) && pendingOrder.isActive()) {
                            for (int i = 0; i < pendingOrder.getProducts().size(); i++) {
                                Product p = pendingOrder.getProducts().get(i);
                                if (!p.isActive() || p.isFinalStatus() ||
                                        !model.getOfflineSaleProductId().equals(p.getOfflineSaleProductId())) {
                                    continue;
                                }

                                final String offId = p.getOfflineSaleProductId();
                                Product c2 = savedRequest.getProducts().stream().filter(c -> c.getOfflineSaleProductId().equals(offId)).findFirst().orElse(null);
                                if (FormatUtils.isNull(c2)) {
                                    // With no counterpart in the saved sheet, the search stops
                                    // without splitting anything.
                                    break;
                                }
                                Product copy2 = (Product) p.copy();
                                copy2.getHistory().add(newHistory);
                                copy2.setKdsStatus(newHistory.getStatus());
                                copy2.setOfflineSaleProductId(copy2.getOfflineSaleProductId() + "_1");
                                pendingOrder.getProducts().add(i + 1, copy2);
                                p.setAmountText(c2.getAmountText());
                                p.setTotalValueText(c2.getTotalValueText());
                                kdsService2.saveOrder(pendingOrder);
                                break;
                            }
                        }
                    }

                    if (!FormatUtils.isNull(pendingOrder) && pendingOrder.isActive()) {
                        // This picks the KDS line that takes the cancel. It is the line itself
                        // when canceled whole, or the split copy when not, so a requested id "A"
                        // becomes "A_1". History is appended only in the whole case, because the
                        // copy already carries it.
                        final boolean fullCancel = offlineProductId.equals(model.getOfflineSaleProductId());
                        final String kdsProductId = fullCancel ? offlineProductId : model.getOfflineSaleProductId() + "_1";
                        if (fullCancel) {
                            kdsService2.appendProductHistory(kdsProductId, newHistory, false);
                        }
                        pendingOrder.setUpdatedAt(newHistory.getCreatedAt());
                        // The order is reloaded by the chosen line id so that nextPendingStatus
                        // reflects the stored history.
                        core.order2.Order updatedOrder = kdsService2.findByOfflineProductId(kdsProductId);
                        String nextStatus = updatedOrder.nextPendingStatus();
                        if (!FormatUtils.isEmptyText(nextStatus)) {
                            OrderStatusHistory statusCopy = (OrderStatusHistory) newHistory.copy();
                            statusCopy.setStatus(nextStatus);
                            kdsService2.addHistoryWithStatus(pendingOrder.getKey(), statusCopy);
                            if (pendingOrder.isFinished()) {
                                new JobSubmitter(new KdsStoreJob(pendingOrder.getKey(), pendingOrder.toJson4()), "pos");
                            }
                        }
                        pendingOrder.sendEvent(connection.getId(), EventType.UPDATED);
                    }
                });
            } catch (Exception es) {
                es.printStackTrace();
            }

            // A partial cancel starts a state update thread for the service and sheet instead of
            // printing.
            new StateUpdateThread(customerService, savedRequest).start();
        }

        // Both cancel paths end by broadcasting UPDATED and, for a service tied to a table,
        // refreshing that table's sale.
        customerService.sendUpdate(connection.getId(), EventType.UPDATED.toString());
        if (customerService.hasTableId()) {
            new SaleUpdateThread(customerService.getTableId())
                    .start();
        }

        return savedRequest;
    }

    /**
     * Appends a new sheet to an open service. It rejects a request key already stored, a missing
     * or closed service, and a sheet for a different table (code 708). The sheet is numbered and
     * labeled from the service, opened and added in memory, and sent to TAP when applicable. It is
     * then persisted, printed and announced.
     */
    private OrderSheet addItem(Connection connection, OrderSheet newRequest) throws ApiException {

        // The duplicate check comes before the service lookup, so a resent request is rejected
        // even if the service has closed since.
        if (repository.existsByRequestId(newRequest.getKey())) {
            throw new ValidationException("Tentativa de duplicação. Confira seu histórico.");
        }

        // Verificando se o atendimento existe
        Order customerService = repository.findUngroupedById(newRequest.getCustomerServiceId());
        if (customerService == null) {
            throw new NotFoundException("customer service");
        }
        if (!customerService.isOpen())
            throw new ValidationException2("Atendimento cancelado ou finalizado.");

        // Verificando se a requisição enviada corresponde a comanda aberta.
        if (newRequest.getTableId() != null && !newRequest.getTableId().equals(customerService.getTableId())) {
            throw new ApiException(708, "Comanda aberta em outro local.");
        }
        // Order numbers are 1-based positions: a service with 2 sheets gives the new one order 3.
        newRequest.setOrder(customerService.getRequests().size() + 1);

        newRequest.setTableName(customerService.getTableName());
        newRequest.setCustomerServiceName(customerService.getCode());

        customerService.getRequests().add(newRequest.open());
        // This runs after the add, so the new sheet is part of the service it works on.
        customerService.applyDiscount();

        if (customerService.hasSourceTap()) {
            // The integration is called before the local save, so an exception here leaves the
            // sheet only in memory.
            new IntegrationFactory().createOrder(customerService, newRequest);
        }

        repository.addRequest(customerService, newRequest);
        new ItemListPrintThread(customerService, newRequest)
                .setSocket(connection.getSocket())
                .start();

        customerService.sendUpdate(connection.getId(), EventType.UPDATED.toString());
        if (customerService.hasTableId()) {
            new SaleUpdateThread(customerService.getTableId())
                    .start();
        }
        return newRequest;
    }

    @Override
    public Response store(Connection connection, JSONObject request) throws Exception {
        // The parse, validate and add sequence runs inside BlockingRunner.call.
        return BlockingRunner.call(() -> {
            OrderSheet newRequest = new OrderSheet();
            // A body that cannot be parsed as a sheet is reported as broken content through
            // ValidationException2.
            try {
                newRequest = (OrderSheet) newRequest.fromJson2(request.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new ValidationException2("broken content");
            }

            if (newRequest.isValid()) {
                newRequest = addItem(connection, newRequest);
                // The reply is 201, with the sheet as filled in by addItem (order number, table
                // and service names) under "data".
                return new Response(201, new JSONObject().put("data", new JSONObject(newRequest.toJson4())));
            } else {
                throw new ValidationException2("new request invalid");
            }
        });
    }

    @Override
    public Response destroy(Connection connection, JSONObject request) throws Exception {
        // Same shape as store: parse errors become "broken content" and an invalid model is
        // rejected before cancelItem runs.
        return BlockingRunner.call(() -> {
            CancelRequest model = new CancelRequest();
            try {
                model = model.fromJson2(request.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new ValidationException2("broken content");
            }

            if (model.isValid()) {
                OrderSheet requestCanceled = cancelItem(connection, model);
                // The reply is 200, with the sheet after cancellation under "data".
                return new Response(200, new JSONObject().put("data", new JSONObject(requestCanceled.toJson4())));
            } else {
                throw new ValidationException2("invalid cancellation");
            }
        });
    }
}
