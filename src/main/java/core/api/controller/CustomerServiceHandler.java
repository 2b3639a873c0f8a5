/*
 * Serves the REST actions for customer service tickets: listing or looking them up, opening new
 * ones, updating, closing or reopening them, and cancelling them. Writes go through
 * CustomerServiceDao, and any ticket tied to a table is also registered on that table through
 * TableDao, so the two stores have to change together. When a later step fails while opening a
 * ticket, the table side is rolled back. Background threads that broadcast, print or refresh sales
 * start only after the data has been written. The store, update and destroy actions hand their
 * work to BlockingRunner and map validation failures to typed API exceptions.
 */
package core.api.controller;

import core.sync.runner.BlockingRunner;
import core.async.CancelOrderThread;
import core.async.NewOrderThread;
import core.async.PartialPaymentThread;
import core.async.PartialPrintThread;
import core.async.SaleUpdateThread;
import core.connection.Connection;
import core.kds.model.PagedPosFilter;
import core.kds.model.PosOrderFilter;
import core.invoice.model.Customer;
import core.order.Order;
import core.order.OrderCancel;
import core.order.Table;
import core.model2.TurnstileCard;
import core.data.mongo.CommandServiceRepository;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.CustomerServiceWaveDao;
import core.data.mongo.TableDao;
import core.enums.EventType;
import core.enums.QueueState;
import core.jobs.api.CustomerServiceJob;
import core.messaging.Response;
import core.queue.JobSubmitter;
import core.turnstile.TurnstileManager;
import exceptions.ApiException;
import exceptions.BadRequestException;
import exceptions.NotFoundException;
import exceptions.ValidationException;
import app.system.FormatUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomerServiceHandler implements RestResource {
    private final CustomerServiceDao customerServiceDao;
    private final TableDao tableDao;

    public CustomerServiceHandler() {
        this.customerServiceDao = new CustomerServiceDao();
        this.tableDao = new TableDao();
    }

    /**
     * Validates a new ticket, attaches it to its table if it has one, persists it, and returns
     * either the table's JSON with its services or the ticket's own JSON.
     */
    private JSONObject openTicket(Connection connection, Order order) throws ApiException {
        // The key is supplied by the client, so a repeated submission of the same ticket is
        // rejected here instead of creating a second copy.
        if (this.customerServiceDao.existsById(order.getKey())) {
            throw new ValidationException("Tentativa de duplicação. Confira seu histórico.");
        }
        boolean hasCode = order.getCode() != null && !order.getCode().isEmpty();
        if (hasCode) {
            final CommandServiceRepository commandServiceRepository = new CommandServiceRepository();
            // Codes are checked against command-service records only when at least one is active.
            // With a count of zero, any code is accepted.
            if (commandServiceRepository.countActive() > 0L) {
                if (!commandServiceRepository.isActiveAt(order)) {
                    throw new ApiException(702, "Código da comanda inválido.");
                }
            }
            // An open ticket already uses this code. If the new ticket names a different table,
            // the error is 708. Otherwise, including when no table is given, the error is 700, and
            // its data carries the existing ticket's table_id and unique_id so the client can
            // locate it.
            Order previous = this.customerServiceDao.findById(order.getCode());
            if (previous != null) {
                if (order.getTableId() != null && !order.getTableId().equals(previous.getTableId())) {
                    throw new ApiException(708, "Comanda aberta em outro local.");
                }
                JSONObject jsonOrder = new JSONObject()
                        .put("table_id", previous.getTableId())
                        .put("unique_id", previous.getKey());
                throw new ApiException(700, "Já existe uma comanda com o mesmo nome.", jsonOrder);
            }
            // Codes typed by the client are unique across tickets, while table-counter names set
            // below are marked not unique. The update action relies on this flag to choose where
            // it looks for duplicates.
            order.setUnique(true);
        }

        // A known, non-anonymous customer may hold only one ticket at a time. A second ticket is
        // refused with 714, which names the ticket the customer already holds.
        if (!FormatUtils.isNull(order.getCustomer()) && !order.getCustomer().isAnonymous()) {
            Order sameCustomer = this.customerServiceDao.findByCustomerId(order.getCustomerId());
            if (!FormatUtils.isNull(sameCustomer)) {
                JSONObject sameCustomerOrder = new JSONObject()
                        .put("table_id", sameCustomer.getTableId())
                        .put("unique_id", sameCustomer.getKey());
                throw new ApiException(714, "A comanda " + sameCustomer.getDisplayName() + " está com o mesmo cliente.", sameCustomerOrder);
            }
        }
        Table table = null;
        try {
            if (order.hasTableId()) {
                // The table must be found among the available ones. If it is not, a not-found
                // error is raised, and the catch block below still runs its table rollback.
                table = this.tableDao.findAvailableById(order.getTableId());
                if (table == null) {
                    throw new NotFoundException("table");
                }
                if (table.isAwaitingRelease()) {
                    throw new ApiException(701, "Mesa aguardando liberação.");
                }
                if (order.isTotem() && (FormatUtils.isNull(table.getAppId()) || !table.getAppId().equals(order.getAppId()))) {
                    throw new ApiException(707, "Mesa não vinculada a esse aplicativo.");
                }
                order.setTableName(table.getName());
                // The counter is incremented before it is used as a name, so a table whose counter
                // is 3 gives this ticket the name "Atendimento 4".
                table.setCodes(table.getCodes() + 1);
                // Tickets without a code are named after the table's counter
                if (!hasCode) {
                    order.setCode("Atendimento " + table.getCodes());
                    order.setUnique(false);
                }

                // Only a free table takes the seller name and becomes occupied. A table that is
                // already occupied keeps its current seller.
                if (table.isFree()) {
                    table.setSellerName(order.getSellerName());
                    table.occupy();
                }
                // Registers the ticket key on the table. The closeForUser call in the catch blocks
                // undoes the table side if the upsert that follows fails.
                this.tableDao.addCustomerService(table, order.getKey());
            }
            // The order is persisted in the state returned by order.open(), after every table
            // change has been made.
            this.customerServiceDao.upsertConversation(order.open());
        } catch (ApiException e) {
            if (order.hasTableId()) {
                this.tableDao.closeForUser(order.getTableId(), order, false);
            }
            throw new ApiException(e.getCode(), e.getMessage(), e.getData());
        } catch (Exception e) {
            if (order.hasTableId()) {
                this.tableDao.closeForUser(order.getTableId(), order, false);
            }
            throw e;
        }

        // Both notifier threads start only after the ticket was stored without error.
        new NewOrderThread(order, connection).start();
        if (!FormatUtils.isNull(table)) {
            new SaleUpdateThread(table.getId()).start();
            return table.toJsonWithServices();
        }
        return new JSONObject(order.toJson());
    }

    @Override
    public Response index(Connection connection, JSONObject filter) throws Exception {
        PagedPosFilter restFilter = new PagedPosFilter();
        try {
            // A body that cannot be parsed and a filter that fails isValid both return 400, with
            // different messages.
            restFilter = restFilter.fromJson(filter.toString());
            if (!restFilter.isValid()) {
                return new Response(400, "invalid customer service filter");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(400, "broken content");
        }
        String customerServiceId = restFilter.getCustomerServiceId();
        String code = restFilter.getCode();
        String posStatusId = restFilter.getPosStatusId();
        // Single-ticket mode. When both are given, customerServiceId takes precedence over code.
        if (customerServiceId != null || code != null) {
            Order order;
            if (customerServiceId != null) {
                order = this.customerServiceDao.findUngroupedById(customerServiceId);
            } else {
                // If nothing matches the code, the code is tried as a turnstile record. When a
                // record exists, the lookup is repeated with its card value; when none exists, the
                // same code is looked up again.
                order = this.customerServiceDao.findById(code);
                if (FormatUtils.isNull(order)) {
                    TurnstileCard turnstileCard = TurnstileManager.findRecord(code);
                    if (!FormatUtils.isNull(turnstileCard)) {
                        code = turnstileCard.getCard();
                    }
                    order = this.customerServiceDao.findById(code);
                }
            }
            if (order == null) {
                return new Response(404, "customer service not found");
            }
            // A ticket found on a different table from the requested one is reported with status
            // 708 instead of being returned.
            if (restFilter.getTableId() != null && !restFilter.getTableId().equals(order.getTableId())) {
                return new Response(708, "Comanda aberta em outro local.");
            }
            if (posStatusId != null && !posStatusId.isEmpty()) {
                // A non-empty POS status claims the ticket for attendance. The reserve id comes
                // from the filter, or from this connection's id through firstNonEmpty.
                this.customerServiceDao.claimAttendance(order, posStatusId, FormatUtils.firstNonEmpty(restFilter.getConnectionReserveId(), connection.getId()));
            }
            return new Response(200, new JSONObject().put("data", new JSONObject(order.toJson())));
        }
        // List mode. Without a page, every ticket matching the filter is returned with no meta
        // block. With a page, perPage defaults to 30.
        boolean hasPage = restFilter.getPage() != null;
        int page = hasPage ? restFilter.getPage() : 0;
        int perPage = restFilter.getPerPage() != null ? restFilter.getPerPage() : 30;
        PosOrderFilter filterPageable = restFilter.getFilter();
        // A free-text search that is not already a card search is also matched against turnstile
        // records, so a matching card value is added to the filter.
        if (!FormatUtils.isNull(filterPageable) && !FormatUtils.isEmptyText(filterPageable.getSearch()) && FormatUtils.isEmptyText(filterPageable.getSearchTurnstileCard())) {
            TurnstileCard turnstileCard = TurnstileManager.findRecord(filterPageable.getSearch().trim());
            if (!FormatUtils.isNull(turnstileCard)) {
                filterPageable.setSearchTurnstileCard(turnstileCard.getCard());
            }
        }
        List<Order> orders;
        if (!hasPage) {
            orders = this.customerServiceDao.findAllByFilter(filterPageable);
        } else {
            orders = this.customerServiceDao.findPage(page, perPage, perPage, filterPageable);
        }

        JSONObject jsonPos = new JSONObject();
        List<JSONObject> customerServicesJson = new ArrayList<>();
        for (Order order : orders) {
            customerServicesJson.add(new JSONObject(order.toJson()));
        }

        if (hasPage) {
            long from = 0;
            long to = 0;
            long total = this.customerServiceDao.countByFilter(restFilter.getFilter());
            // from and to stay 0 when the page has no rows. For example, with page 2, perPage 30
            // and total 45, from is (2-1)*30+1 = 31 and to is min(60, 45) = 45.
            if (customerServicesJson.size() > 0) {
                from = (page - 1) * perPage + 1;
                to = (perPage * page) > total ? total : (perPage * page);
            }
            JSONObject meta = new JSONObject();

            meta.put("current_page", page);
            meta.put("per_page", perPage);
            meta.put("from", from);
            meta.put("to", to);
            // With a total of 45 and a perPage of 30, last_page is ceil(1.5) = 2. A total of 0
            // gives 0.
            meta.put("last_page", (int) Math.ceil((double) total / perPage));
            meta.put("total", total);

            // org.json putOpt skips null values, so no "path" key is written to meta.
            meta.putOpt("path", null);

            jsonPos.put("meta", meta);
        }
        jsonPos.put("data", customerServicesJson);

        return new Response(200, jsonPos);
    }

    @Override
    public Response store(Connection connection, JSONObject jsonObject) throws Exception {
        // Parses and validates the body, then opens the ticket and answers 201 with the result of
        // openTicket under "data".
        return BlockingRunner.call(() -> {
            Order order;
            try {
                order = (Order) new Order().fromJson(jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
                throw new BadRequestException("broken content");
            }
    
            if (!order.isValid()) {
                throw new BadRequestException("new customer service invalid");
            }
    
            return new Response(201, new JSONObject().put("data", openTicket(connection, order)));
        });
    }

    @Override
    public Response update(Connection connection, JSONObject jsonObject) throws Exception {
        BlockingRunner.run(() -> {
            // Only customer_service_id is mandatory. Each optional field checked below is
            // validated only when its key is present: ids must be positive integers and names must
            // not be null.
            if (!jsonObject.has("customer_service_id") || jsonObject.isNull("customer_service_id") || jsonObject.getString("customer_service_id").isEmpty()) {
                throw new BadRequestException("required customer service");
            }
    
            if (jsonObject.has("seller_close_id") && (jsonObject.isNull("seller_close_id") || jsonObject.getInt("seller_close_id") <= 0)) {
               throw new BadRequestException("required seller close");
            }
    
            if (jsonObject.has("app_close_id") && (jsonObject.isNull("app_close_id") || jsonObject.getInt("app_close_id") <= 0)) {
               throw new BadRequestException("required app close");
            }
    
            if (jsonObject.has("seller_reopen_id") && (jsonObject.isNull("seller_reopen_id") || jsonObject.getInt("seller_reopen_id") <= 0)) {
               throw new BadRequestException("required seller reopen");
            }
    
            if (jsonObject.has("app_reopen_id") && (jsonObject.isNull("app_reopen_id") || jsonObject.getInt("app_reopen_id") <= 0)) {
               throw new BadRequestException("required seller app reopen");
            }
    
            if (jsonObject.has("app_id") && (jsonObject.isNull("app_id") || jsonObject.getInt("app_id") <= 0)) {
               throw new BadRequestException("required seller app id");
            }
    
            if (jsonObject.has("app_name") && jsonObject.isNull("app_name")) {
               throw new BadRequestException("required app name");
            }
    
            if (jsonObject.has("user_id") && (jsonObject.isNull("user_id") || jsonObject.getInt("user_id") <= 0)) {
               throw new BadRequestException("required seller user id");
            }
    
            if (jsonObject.has("user_name") && jsonObject.isNull("user_name")) {
               throw new BadRequestException("required user name");
            }
    
            // A customer that is present must be a non-empty JSON object. A string or an empty
            // object is rejected.
            if (jsonObject.has("customer") && (jsonObject.optJSONObject("customer") == null || jsonObject.optJSONObject("customer").isEmpty())) {
               throw new BadRequestException("required customer");
            }
    
            if (jsonObject.has("payments") && FormatUtils.isNull(jsonObject.optJSONArray("payments"))) {
               throw new BadRequestException("required payments");
            }
    
            if (jsonObject.has("discount")) {
                // Each discount is parsed as a decimal and rejected when isNegativeDecimal holds
                // or isBelowIntMax fails.
                BigDecimal discount = FormatUtils.parseDecimalOrZero(jsonObject.optString("discount"));
                if (!FormatUtils.isNull(discount) && (FormatUtils.isNegativeDecimal(discount) || !FormatUtils.isBelowIntMax(discount))) {
                    throw new BadRequestException("required discount");
                }
            }
            if (jsonObject.has("discount_percentage")) {
                BigDecimal discount = FormatUtils.parseDecimalOrZero(jsonObject.optString("discount_percentage"));
                if (!FormatUtils.isNull(discount) && (FormatUtils.isNegativeDecimal(discount) || !FormatUtils.isBelowIntMax(discount))) {
                    throw new BadRequestException("required discount percentage");
                }
            }
    
            // optBoolean yields false when disable_print is absent, so printing stays enabled by
            // default.
            boolean disablePrint = jsonObject.optBoolean("disable_print");
            final Order order = this.customerServiceDao.findUngroupedById(jsonObject.getString("customer_service_id"));
            if (order == null) {
                throw new NotFoundException("customer service");
            }
    
            // Integrated services may not switch to another customer
            if (order.hasPaidRequest() && (order.hasSourceTap() || !FormatUtils.isEmptyText(jsonObject.optString("source_tap"))) && jsonObject.has("customer")) {
                // An empty customer value skips this check. Otherwise the parsed customer id must
                // equal the one already stored, or the request fails with 715.
                if (!FormatUtils.isEmptyText(jsonObject.optString("customer")) && !new Customer().fromJson(jsonObject.optString("customer")).getId().equals(order.getCustomerId())) {
                    throw new ApiException(715, "Não é permitido alterar o cliente de um atendimento com integração.");
                }
            }
    
            // The presence of seller_reopen_id alone marks the request as a reopen. A reopen needs
            // a ticket that is not canceled, not open and not linked to a sale, while any other
            // update needs an open ticket.
            boolean reopening = jsonObject.has("seller_reopen_id");
            if (reopening) {
                if (order.isCanceled()) {
                    throw new BadRequestException("Não é possivel reabrir um atendimento cancelado.");
                }
                if (order.isOpen()) {
                    throw new BadRequestException("Atendimento já está aberto.");
                }
                if (order.getSale() != null && !order.getSale().isEmpty()) {
                    throw new BadRequestException("Atendimento já vinculado a uma venda.");
                }
            } else if (!order.isOpen()) {
                throw new BadRequestException("Atendimento cancelado ou finalizado.");
            }
    
            Order other;
            // Names from the table counter repeat across tables, so they are checked for
            // duplicates only within the same table. Unique codes are checked across all tickets.
            if (!order.isUnique()) {
                other = this.customerServiceDao.findByIdAndTable(order.getCode(), order.getTableId(), true);
            } else {
                other = this.customerServiceDao.findById(order.getCode(), true);
            }
            // A match with a different key means another ticket already uses this code, so the
            // request fails with 700 and carries that ticket's location.
            if (other != null && !order.getKey().equals(other.getKey())) {
                JSONObject jsonOrder = new JSONObject()
                        .put("table_id", other.getTableId())
                        .put("unique_id", other.getKey());
                throw new ApiException(700, "Já existe uma comanda com o mesmo nome.", jsonOrder);
            }
    
            // A false result from updateFromJson aborts the request before anything is persisted.
            if (!order.updateFromJson(jsonObject)) {
                throw new BadRequestException("Verifique os campos para atualizar.");
            }
            Table reopenTable = null;
            if (reopening && order.hasTableId()) {
                // For a reopen, the table is looked up before the save below, so a missing table
                // aborts the request without writing anything.
                reopenTable = this.tableDao.findAvailableById(order.getTableId());
                if (reopenTable == null) {
                    throw new NotFoundException("table");
                }
            }
            // The order is saved after applyDiscount, so the stored totals include any discount
            // from this request.
            this.customerServiceDao.updateSaleDetails(order.applyDiscount());
    
            if (reopening || order.isClosed()) {
                if (order.hasTableId()) {
                    if (reopening) {
                        Table table = reopenTable;
                        // A reopened ticket marks its table busy only when the table is not
                        // already busy, using the ticket's seller and creation time. The counter
                        // increment and the key registration happen in every case.
                        if (!table.isBusy()) {
                            table.setStatus(QueueState.BUSY.toString());
                            table.setSellerName(order.getSellerName());
                            table.setOpenedAt(order.getCreatedAt());
                        }
                        table.setCodes(table.getCodes() + 1);
                        this.tableDao.addCustomerService(table, order.getKey());
                    } else {
                        // A ticket that this update closed releases its table through closeTable.
                        this.tableDao.closeTable(order);
                    }
                    new SaleUpdateThread(order.getTableId()).start();
                }
            }
    
            // The body is never empty at this point, because customer_service_id is required
            // above, so disable_print alone decides whether the payment thread starts.
            if (!jsonObject.isEmpty() && !disablePrint) {
                new PartialPaymentThread(order, jsonObject, connection.getSocket()).start();
            }
            if (order.isClosed()) {
                new CustomerServiceWaveDao().updateReadStatus(order);
                // The third argument is null when printing is disabled and false otherwise.
                new PartialPrintThread(order, connection.getSocket(), disablePrint ? null : false).start();
            }
            // The event type is NEW for a reopen, CLOSED when this update closed the ticket, and
            // UPDATED otherwise.
            order.sendUpdate(connection.getId(), (reopening ? EventType.NEW : order.isClosed() ? EventType.CLOSED : EventType.UPDATED).toString());
        });
        return new Response(204, new JSONObject());
    }

    @Override
    public Response destroy(Connection connection, JSONObject jsonObject) throws Exception {
        BlockingRunner.run(() -> {
            OrderCancel cancel = new OrderCancel();
            try {
                // A body that cannot be parsed becomes a 400 "broken content" error.
                cancel = cancel.fromJson(jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
                throw new BadRequestException("broken content");
            }
    
            if (!cancel.isValid()) {
                throw new BadRequestException("invalid cancellation");
            }
    
            Order order = this.customerServiceDao.findUngroupedById(cancel.getCustomerServiceId());
            if (order == null) {
                throw new NotFoundException("customer service");
            }
            // Cancelling twice is treated as a duplicate submission.
            if (order.isCanceled()) {
                throw new ValidationException("Tentativa de duplicação. Confira seu histórico.");
            }
            // A closed ticket can only be marked as no-sale. A plain cancel of a closed ticket is
            // refused.
            if (order.isClosed() && !cancel.isNoSale()) {
                throw new BadRequestException("O atendimento já foi finalizado.");
            }
            // A ticket that holds a connection reserve cannot be cancelled or marked as no-sale.
            if (order.hasConnectionReserve()) {
                throw new BadRequestException("O atendimento já está sendo finalizado no caixa.");
            }
            // A closed ticket is only marked no-sale, and its table is left alone. An open ticket
            // is cancelled, its table is released and refreshed, and its read status is updated.
            if (order.isClosed()) {
                this.customerServiceDao.updateSaleDetails(order.markNoSale(cancel));
            } else {
                this.customerServiceDao.updateSaleDetails(order.cancel(cancel));
                if (order.hasTableId()) {
                    this.tableDao.closeTable(order);
                    new SaleUpdateThread(order.getTableId()).start();
                }
                new CustomerServiceWaveDao().updateReadStatus(order);
            }
            // A CustomerServiceJob for the "pos" queue is built with the ticket key and the result
            // of prepareForSave.
            new JobSubmitter(new CustomerServiceJob(order.getKey(), order.prepareForSave()), "pos");
            new CancelOrderThread(order, connection).start();
        });
        return new Response(204, new JSONObject());
    }
}
