/*
 * Stores customer-service orders in the "customerServices" collection, using the order key as _id,
 * and keeps each table's running total in step with its orders. Write methods copy fields from an
 * Order or OrderSheet. When the order has a table, they then call recalculateTableTotal so the
 * table document holds the sum of that table's open orders. Code lookups match the normalized code
 * among open or closed, unsold, ungrouped orders, and fall back to turnstile card references.
 * Listing methods turn a PosOrderFilter into one query through buildQueryFilter and sort by
 * created_at.
 */
package core.data.mongo;

import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;

import core.model2.TurnstileCard;
import core.kds.model.PosOrderFilter;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.order.Order;
import core.order.OrderSheet;
import core.enums.CashRegisterStatus;
import core.sync.runner.BlockingRunner;
import core.turnstile.TurnstileManager;
import exceptions.ApiException;
import exceptions.NotFoundException;
import exceptions.ValidationException;
import app.system.FormatUtils;

public class CustomerServiceDao extends BaseDao {
    private static final String COLLECTION = "customerServices";

    public CustomerServiceDao() {
        super(COLLECTION);
    }

    // region CRUD
    public void upsertConversation(Order order) {
        // The ticket JSON becomes the $set body, so each field it carries overwrites the stored
        // one and fields it lacks are kept. putIfAbsent adds _id only when the JSON has none, and
        // upsert inserts the document when no order has that key.
        Document document = Document.parse(order.formatTicket(false));
        document.putIfAbsent("_id", order.getKey());

        collection.updateOne(idFilter(order.getKey()), new Document("$set", document), new UpdateOptions().upsert(true));
    }

    public void upsertWithTable(Order order) {
        // The transfer time is stamped before serializing so the ticket written below carries it,
        // and updated_at gets the same instant.
        order.setTransferredAt(FormatUtils.nowDateTimeMillis());
        order.setUpdatedAt(order.getTransferredAt());

        Document document = Document.parse(order.formatTicket(false));
        document.putIfAbsent("_id", order.getKey());
        // These putIfAbsent calls only fill table fields the ticket JSON doesn't already carry, so
        // values from the ticket take precedence.
        document.putIfAbsent("table_id", order.getTableId());
        document.putIfAbsent("table_name", order.getTableName());
        document.putIfAbsent("source_transfer_id", order.getSourceTransferId());

        collection.updateOne(idFilter(order.getKey()), new Document("$set", document), new UpdateOptions().upsert(true));
    }

    public void updateSaleDetails(Order order) {
        // Overwrites the status, close, reopen, cancel, reservation, amount, payment and customer
        // fields. Payments and history are stored as arrays of parsed JSON, and a null customer is
        // stored as null. There is no upsert, so an unknown key changes nothing.
        collection.updateOne(idFilter(order.getKey()), Updates.combine(
                Updates.set("num_people", order.getNumPeople()),
                Updates.set("status_id", order.getStatusId()),

                Updates.set("seller_close_id", order.getSellerCloseId()),
                Updates.set("seller_close_name", order.getSellerCloseName()),
                Updates.set("app_close_id", order.getAppCloseId()),

                Updates.set("seller_reopen_id", order.getSellerReopenId()),
                Updates.set("app_reopen_id", order.getAppReopenId()),

                Updates.set("seller_cancel_id", order.getSellerCancelId()),
                Updates.set("justification_cancel", order.getJustificationCancel()),

                Updates.set("pos_status_reserve_id", order.getPosStatusReserveId()),
                Updates.set("connection_reserve_id", order.getConnectionReserveId()),

                // Amount
                Updates.set("total", order.getTotal()),
                Updates.set("discount", order.getDiscount()),
                Updates.set("discount_percentage", order.getDiscountPercentage()),

                Updates.set("source_tap", order.getSourceTap()),
                Updates.set("payments", order.getPayments().stream().map(x -> Document.parse(x.toJson(false))).collect(Collectors.toList())),
                Updates.set("payment_history", order.getPaymentHistory().stream().map(x -> Document.parse(x.toJson(false))).collect(Collectors.toList())),

                // Sale
                Updates.set("sale", order.getSale()),
                Updates.set("no_sale", order.isNoSale()),

                Updates.set("customer", order.getCustomer() != null ? Document.parse(order.getCustomer().toJson4()) : null),
                Updates.set("updated_at", FormatUtils.nowDateTimeMillis())
        ));

        // The stored total may have changed, so the table sum is refreshed; null is passed as
        // modifyDate, while addRequest passes the sheet time.
        if (order.hasTableId()) {
            recalculateTableTotal(order.getTableId(), null);
        }
    }

    public void updateWebId(Order order) {
        collection.updateOne(idFilter(order.getKey()), Updates.combine(
                Updates.set("id_web", order.getWebId()),
                Updates.set("updated_at", order.getUpdatedAt())
        ));
    }

    public void closeSale(String sale) {
        // Setting sale back to null makes the first order with this sale match saleFilter(null)
        // again, which the code lookups and the reservation releases require.
        collection.updateOne(saleFilter(sale), Updates.combine(
                Updates.set("sale", null),
                Updates.set("updated_at", FormatUtils.nowDateTimeMillis())
        ));
    }

    public void releaseReservation(String posId, String clientId) {
        // Matches unsold orders reserved by clientId. A blank posId clears both reservation
        // fields; otherwise each order keeps clientId and gets posId, e.g. posId "3" and clientId
        // "c1" leave connection c1 and pos 3.
        collection.updateMany(Updates.combine(Filters.eq("connection_reserve_id", clientId), saleFilter(null)),
                Updates.combine(
                        Updates.set("connection_reserve_id", FormatUtils.isBlank(posId) ? null : clientId),
                        Updates.set("pos_status_reserve_id", FormatUtils.isBlank(posId) ? null : posId),
                        Updates.set("updated_at", FormatUtils.nowDateTimeMillis())
                ));
    }

    public void releaseAllReservations(List<String> clientIds) {
        // Clears reservations on every unsold order whose connection_reserve_id is not in
        // clientIds; orders with no reservation also satisfy $nin, so they are rewritten with
        // nulls and a new updated_at.
        collection.updateMany(Updates.combine(Filters.nin("connection_reserve_id", clientIds), saleFilter(null)),
                Updates.combine(
                        Updates.set("connection_reserve_id", null),
                        Updates.set("pos_status_reserve_id", null),
                        Updates.set("updated_at", FormatUtils.nowDateTimeMillis())
                ));
    }

    public void addRequest(Order order, OrderSheet sheet) {
        // Appends the sheet to the requests array and copies the order's amounts; last_order_at
        // and updated_at both take the sheet's time.
        collection.updateOne(idFilter(order.getKey()), Updates.combine(
                Updates.set("updated_at", sheet.getUpdatedAt()),
                Updates.set("total", order.getTotal()),
                Updates.set("discount", order.getDiscount()),
                Updates.set("discount_percentage", order.getDiscountPercentage()),
                Updates.set("last_order_at", sheet.getUpdatedAt()),
                Updates.push("requests", Document.parse(sheet.toJson5(false)))
        ));

        if (order.hasTableId()) {
            // Here the sheet time is forwarded to the table update as modifyDate.
            recalculateTableTotal(order.getTableId(), sheet.getUpdatedAt());
        }
    }

    public void updateRequest(Order order, OrderSheet sheet) {
        // "requests.$" replaces the request matched by the unique id filter
        collection.updateOne(Updates.combine(idFilter(order.getKey()), requestUniqueIdFilter(sheet.getKey())), Updates.combine(
                Updates.set("updated_at", sheet.getUpdatedAt()),
                Updates.set("total", order.getTotal()),
                Updates.set("discount", order.getDiscount()),
                Updates.set("discount_percentage", order.getDiscountPercentage()),
                Updates.set("requests.$", Document.parse(sheet.toJson5(false)))
        ));

        if (order.hasTableId()) {
            recalculateTableTotal(order.getTableId(), null);
        }
    }

    // endregion

    // region SEARCH

    public Order findUngroupedById(String customerServiceId) {
        // Only ungrouped orders qualify: a document with group_id set counts as missing, and null
        // is returned.
        Document document = collection.find(Updates.combine(idFilter(customerServiceId), groupIdFilter(null))).first();
        if (document == null) {
            return null;
        }
        return new Order().fromJson2(document.toJson());
    }

    public Order findActiveOrThrow(String customerServiceId) throws ApiException {
        Order order = findUngroupedById(customerServiceId);
        if (order == null) {
            throw new NotFoundException("customer service");
        }
        // A found order that isn't open is reported with error code 710 and a user-facing message
        // rather than NotFoundException.
        if (!order.isOpen()) {
            throw new ApiException(710, "Atendimento cancelado ou finalizado.");
        }
        return order;
    }

    public Order findById(String customerServiceId) {
        return findByIdAndTable(customerServiceId, null, false);
    }

    public Order findById(String customerServiceId, boolean validateOpen) {
        return findByIdAndTable(customerServiceId, null, validateOpen);
    }

    public Order findByIdAndTable(String codeOrCardId, Integer tableId) {
        return findByIdAndTable(codeOrCardId, tableId, false);
    }

    public Order findByIdAndTable(String codeOrCardId, Integer tableId, boolean validateOpen) {
        // The filter requires the normalized code among open or closed, unsold, ungrouped orders,
        // optionally limited to one table.
        Bson filter = buildFilter(codeOrCardId, tableId);
        if (validateOpen) {
            // This extra status condition narrows the open-or-closed alternative to open only.
            filter = Updates.combine(filter, openFilter());
        }
        Document document = collection.find(filter).first();
        if (document == null) {
            // No direct code match: try the references of the matching turnstile cards
            for (TurnstileCard card : TurnstileManager.findRecords(codeOrCardId)) {
                // Each card's valid references are tried as a code list with the same table and
                // open constraints; the first card that yields an order wins, and no cards or no
                // match give null.
                Order response = findByCodesAndTable(card.getValidReferences(), tableId, validateOpen);
                if (!FormatUtils.isNull(response)) {
                    return response;
                }
            }
            return null;
        }
        return new Order().fromJson2(document.toJson());
    }

    public Order findByCodesAndTable(List<String> codes, Integer tableId, boolean validateOpen) {
        Bson filter = buildFilter(codes, tableId);
        if (validateOpen) {
            filter = Updates.combine(filter, openFilter());
        }
        Document document = collection.find(filter).first();
        if (document == null) {
            return null;
        }
        return new Order().fromJson2(document.toJson());
    }

    public Order findByCustomerId(String customerId) {
        // Returns an unsold open or closed order for this customer; find has no sort, so any one
        // of several matches may come back.
        Document document = collection.find(Updates.combine(
                saleFilter(null),
                customerIdFilter(customerId),
                Filters.or(openFilter(), closedFilter())
        )).first();
        if (document == null) {
            return null;
        }
        return new Order().fromJson2(document.toJson());
    }

    public Product findProductByOfflineId(String productId) {
        // The positional projection trims the returned arrays, and the stream below still compares
        // the offline id exactly, so null comes back when no remaining item carries it.
        Document document = collection.find(Filters.eq("requests.products.offline_sale_product_id", productId))
                .projection(Filters.eq("requests.products.$", true)).first();
        if (document == null) {
            return null;
        }
        Order order = new Order().fromJson2(document.toJson());
        if (order.getItems().isEmpty()) {
            return null;
        }
        return order.getItems().stream()
                .filter(x -> productId.equals(x.getOfflineSaleProductId()))
                .findFirst().orElse(null);
    }

    public Combo findComboByOfflineId(String comboOfflineId) {
        // Matching uses a regex on the combo id, so the exact equals in the stream decides which
        // combo is returned.
        Document document = collection.find(Filters.regex("requests.combos.offline_sale_product_id", comboOfflineId))
                .projection(Filters.eq("requests.combos.$", true)).first();
        if (document == null) {
            return null;
        }
        Order order = new Order().fromJson2(document.toJson());
        if (order.getGroups().isEmpty()) {
            return null;
        }
        return order.getGroups().stream()
                .filter(x -> comboOfflineId.equals(x.getOfflineSaleProductId()))
                .findFirst().orElse(null);
    }

    public OrderSheet findRequestByUniqueId(String uniqueId) {
        // The aggregation returns the request itself rather than its order, so the first match
        // parses straight into an OrderSheet.
        List<Bson> queryList = unwindRequestsPipeline(requestUniqueIdFilter(uniqueId));
        Document document = collection.aggregate(queryList).first();
        if (document == null) {
            return null;
        }
        return new OrderSheet().fromJson2(document.toJson());
    }
    // endregion

    // region FILTERS

    private Bson idFilter(String id) {
        return Filters.eq("_id", id);
    }

    private Bson tableIdFilter(Integer tableId) {
        return Filters.eq("table_id", tableId);
    }

    private Bson uniqueFilter() {
        return Filters.eq("is_unique", true);
    }

    private Bson openFilter() {
        return Filters.eq("status_id", CashRegisterStatus.OPEN.getValue());
    }

    private Bson closedFilter() {
        return Filters.eq("status_id", CashRegisterStatus.CLOSED.getValue());
    }

    private Bson groupIdFilter(String groupId) {
        return Filters.eq("group_id", groupId);
    }

    public Bson tableNameFilter(String name) {
        // Case-insensitive regex built by FormatUtils to ignore accents, applied to table_name.
        return Filters.regex("table_name", FormatUtils.toAccentInsensitiveRegex(name), "i");
    }

    private Bson normalizeCodeLikeFilter(String code) {
        // A regex on the normalized key, so part of a code can match; normalizeCodeFilter below
        // needs the whole key.
        return Filters.regex("normalize_code", FormatUtils.normalizeKey(code), "i");
    }

    private Bson normalizeCodeFilter(String code) {
        return Filters.eq("normalize_code", FormatUtils.normalizeKey(code));
    }

    private Bson normalizeCodesFilter(List<String> codes) {
        // Each code is normalized the same way as the stored normalize_code before the $in test.
        return Filters.in("normalize_code", codes.stream().map(FormatUtils::normalizeKey).collect(Collectors.toList()));
    }

    private Bson requestUniqueIdFilter(String uniqueId) {
        return Filters.eq("requests.unique_id", uniqueId);
    }

    private Bson idsFilter(List<String> ids) {
        return Filters.in("_id", ids);
    }

    private Bson saleFilter(String sale) {
        return Filters.eq("sale", sale);
    }

    public Bson customerIdFilter(String customerId) {
        return Filters.eq("customer.id", customerId);
    }

    private List<Bson> unwindRequestsPipeline(Bson filter) {
        List<Bson> queryList = new ArrayList<>();
        // Unwinding comes first so each request becomes its own document and the match stage tests
        // one request's unique_id.
        queryList.add(Aggregates.unwind("$requests"));
        queryList.add(Aggregates.match(filter));
        // The $project stage is derived from the JSON of a new OrderSheet.
        queryList.add(Aggregates.project(Document.parse(new OrderSheet().toJsonObject().toString())));
        return queryList;
    }

    private Bson buildFilter(String codeOrCardId, Integer tableId) {
        List<Bson> orStatus = new ArrayList<>();
        orStatus.add(openFilter());
        orStatus.add(closedFilter());

        // All four conditions must hold: equal normalized code, no sale, status open or closed,
        // and no group.
        Bson filter = Updates.combine(
                normalizeCodeFilter(codeOrCardId),
                saleFilter(null),
                Filters.or(orStatus),
                groupIdFilter(null)
        );
        if (tableId != null) {
            // The table condition is ANDed on only when tableId is given; null searches every
            // table.
            filter = Updates.combine(Filters.and(filter, tableIdFilter(tableId)));
        }
        return filter;
    }

    /**
     * Same rules as the single-code builder, but any of the normalized keys may match.
     */
    private Bson buildFilter(List<String> keys, Integer tableId) {
        List<Bson> orStatus = new ArrayList<>();
        orStatus.add(openFilter());
        orStatus.add(closedFilter());

        Bson filter = Updates.combine(
                normalizeCodesFilter(keys),
                saleFilter(null),
                Filters.or(orStatus),
                groupIdFilter(null)
        );
        if (tableId != null) {
            filter = Updates.combine(Filters.and(filter, tableIdFilter(tableId)));
        }
        return filter;
    }

    // endregion

    // region EXISTS

    public boolean existsById(String customerServiceId) {
        // limit(1) stops at the first hit, so an existence check reads at most one document.
        return collection.find(idFilter(customerServiceId)).limit(1).iterator().hasNext();
    }

    public boolean existsByRequestId(String uniqueId) {
        List<Bson> queryList = unwindRequestsPipeline(requestUniqueIdFilter(uniqueId));
        return collection.aggregate(queryList).iterator().hasNext();
    }

    public boolean existsOpen() {
        // True while any unsold order is open or closed.
        return collection.find(Updates.combine(
                saleFilter(null),
                Filters.or(openFilter(), closedFilter())
        )).limit(1).iterator().hasNext();
    }

    // endregion

    // region LISTING

    public long countByFilter(PosOrderFilter filter) {
        return collection.countDocuments(buildQueryFilter(filter));
    }

    public List<Order> findPage(int plus, int page, int perPage, PosOrderFilter filter) {
        List<Order> orderList = new ArrayList<>();
        // Skips (plus - 1) * page documents and returns at most perPage, e.g. plus 3 with page 10
        // skips 20.
        try (MongoCursor<Document> cursor = collection.find(buildQueryFilter(filter))
                .sort(Filters.eq("created_at", 1))
                .skip((plus - 1) * page)
                .limit(perPage)
                .iterator()) {
            while (cursor.hasNext()) orderList.add(new Order().fromJson2(cursor.next().toJson()));
        }
        return orderList;
    }

    public List<Order> findAllByFilter(PosOrderFilter filter) {
        List<Order> orderList = new ArrayList<>();

        try (MongoCursor<Document> cursor = collection.find(buildQueryFilter(filter))
                .sort(Filters.eq("created_at", 1))
                .iterator()) {
            while (cursor.hasNext()) orderList.add(new Order().fromJson2(cursor.next().toJson()));
        }
        return orderList;
    }

    private Bson buildQueryFilter(PosOrderFilter filter) {
        // Every listing excludes grouped orders; a null filter returns all ungrouped orders.
        Bson queryFilter = groupIdFilter(null);

        if (filter == null) {
            return queryFilter;
        }

        if (filter.getTableId() != null) {
            queryFilter = Updates.combine(queryFilter, tableIdFilter(filter.getTableId()));
        }

        // An empty id list adds no condition rather than matching nothing; the status list below
        // works the same way.
        if (!filter.getCustomerServiceIds().isEmpty()) {
            queryFilter = Updates.combine(queryFilter, idsFilter(filter.getCustomerServiceIds()));
        }

        if (!FormatUtils.isEmptyText(filter.getCustomerId())) {
            queryFilter = Updates.combine(queryFilter, Filters.eq("customer.id", filter.getCustomerId()));
        }

        if (!FormatUtils.isEmptyText(filter.getSourceTap())) {
            queryFilter = Updates.combine(queryFilter, Filters.eq("source_tap", filter.getSourceTap()));
        }

        // Restricts the listing to orders whose table_id is null or missing.
        if (filter.isWithoutTable()) {
            queryFilter = Updates.combine(queryFilter, tableIdFilter(null));
        }

        if (!filter.getStatusIds().isEmpty()) {
            List<Bson> statusIn = new ArrayList<>();
            // Status ids become an OR of equalities, e.g. [1, 2] matches status 1 or status 2.
            for (Integer statusId : filter.getStatusIds()) {
                statusIn.add(Filters.eq("status_id", statusId));
            }
            queryFilter = Updates.combine(queryFilter, Filters.and(Filters.or(statusIn)));
        }

        if (!FormatUtils.isEmptyText(filter.getSearch())) {
            String search = filter.getSearch().trim();
            String regex = FormatUtils.toAccentInsensitiveRegex(search);
            // Punctuation and spaces are stripped so formatted numbers compare as digits, e.g.
            // "123.456.789-00" becomes "12345678900".
            String compactSearch = search.replace("-", "")
                    .replace(".", "")
                    .replace("(", "")
                    .replace(")", "")
                    .replace(" ", "");
            Bson codeFilter = normalizeCodeLikeFilter(search);
            if (!FormatUtils.isEmptyText(filter.getSearchTurnstileCard())) {
                codeFilter = Filters.or(codeFilter, normalizeCodeFilter(filter.getSearchTurnstileCard()));
            }
            // A code match only counts on documents flagged is_unique, while a table name match
            // counts on any document.
            Bson searchFilter = Filters.or(Filters.and(codeFilter, uniqueFilter()), tableNameFilter(search));

            // Numeric searches match document fields, text searches match names
            if (FormatUtils.digitsOnly(compactSearch).length() == compactSearch.length()) {
                // An all-digit search, e.g. "(11) 9999-0000" compacted to "1199990000", is also
                // looked up as a substring of the CPF, CNPJ, phone and RFID fields.
                searchFilter = Filters.or(
                        searchFilter,
                        Filters.regex("customer.cpf", compactSearch),
                        Filters.regex("customer.cnpj", compactSearch),
                        Filters.regex("customer.phone", compactSearch),
                        Filters.regex("customer.rfid", compactSearch)
                );
            } else {
                searchFilter = Filters.or(
                        searchFilter,
                        Filters.regex("customer.name", regex, "i"),
                        Filters.regex("customer.company_name", regex, "i"),
                        Filters.regex("customer.trade_name", regex, "i")
                );
            }

            // Filters.and makes the search alternatives required alongside every condition
            // gathered so far.
            queryFilter = Filters.and(queryFilter, searchFilter);
        }

        if (filter.getSale() != null) {
            // true requires a sale to be set, false requires none, and null leaves sale
            // unrestricted.
            if (filter.getSale()) {
                queryFilter = Updates.combine(queryFilter, Filters.not(saleFilter(null)));
            } else {
                queryFilter = Updates.combine(queryFilter, saleFilter(null));
            }
        }

        return queryFilter;
    }

    // endregion

    public void recalculateTableTotal(Integer tableId, String modifyDate) {
        // Reuses the listing filter, so the sum covers only the ungrouped open orders of this
        // table.
        PosOrderFilter filter = new PosOrderFilter();
        filter.setTableId(tableId);
        filter.setStatusIds(Collections.singletonList(CashRegisterStatus.OPEN.getValue()));

        List<Bson> aggregate = new ArrayList<>();
        aggregate.add(Aggregates.match(buildQueryFilter(filter)));
        // Groups by table_id and sums total; with a single table filtered there is at most one
        // group, e.g. open totals 30.0 and 12.5 give 42.5.
        aggregate.add(Aggregates.group(Document.parse("{table_id:\"$table_id\"}"), Accumulators.sum("total", "$total")));

        Document document = collection.aggregate(aggregate).first();
        if (document != null && document.containsKey("total")) {
            new TableDao().updateTotal(tableId, document.getDouble("total"), modifyDate);
        } else {
            // No open orders produce no group, so the table total is reset to 0.0.
            new TableDao().updateTotal(tableId, 0.0, modifyDate);
        }
    }

    public void claimAttendance(Order order, String posId, String connId) throws Exception {
        BlockingRunner.run(() -> {
            // Rejects only when a POS is claiming and a different connection already holds the
            // reservation; the same connection may claim again.
            if (!FormatUtils.isBlank(posId) && !FormatUtils.isBlank(order.getConnectionReserveId())
                    && !order.getConnectionReserveId().equals(connId)) {
                throw new ValidationException(String.format("O atendimento %s já esta sendo finalizado em outro terminal.", order.getDisplayName()));
            }

            // A blank posId releases the reservation by clearing both ids; otherwise the order
            // takes this POS and connection.
            order.setPosStatusReserveId(FormatUtils.isBlank(posId) ? null : posId);
            order.setConnectionReserveId(FormatUtils.isBlank(posId) ? null : connId);
            order.setUpdatedAt(FormatUtils.nowDateTimeMillis());

            // Persisting through updateSaleDetails also refreshes the table total.
            updateSaleDetails(order);
        });
    }

    public void clearOldWebIds() {
        Calendar calendar = Calendar.getInstance();
        // Two days back from now. Documents with id_web set and an older updated_at are deleted
        // outright, with the cutoff compared as a formatted date string.
        calendar.add(Calendar.DATE, -2);
        deleteMatching(Updates.combine(
                Filters.ne("id_web", null),
                Filters.lt("updated_at", FormatUtils.formatDateTimeMillis(calendar.getTime()))
        ));
    }

}
