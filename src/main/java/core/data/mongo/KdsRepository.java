/*
 * Stores and queries KDS orders in the kds collection. Lookups rebuild an Order from the stored
 * document's JSON and throw NotFoundException when nothing matches. Write methods each send one
 * updateOne that pushes status-history entries and sets status, timestamps and the
 * pendent_sent_to_cloud flag. That flag follows each history entry's isFinished and is cleared by
 * markSentToWeb together with id_web; purgeOldSentOrders deletes finished orders only when both
 * fields show they were sent. toFilter turns a KdsFilter into the query that search pages by
 * created_at, the field ensureIndexes indexes.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Updates;

import app.system.FormatUtils;
import core.enums.DocumentKind;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.kds.model.KdsFilter;
import core.kds.model.PageRequest;
import core.order2.Order;
import core.order2.OrderStatusHistory;
import exceptions.NotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Repositório da coleção {@code kds}, centralizando todo acesso à base de itens do KDS.
 */
public class KdsRepository extends TypedDao<Order> implements Repository<Order, KdsFilter> {

    public KdsRepository() {
        super("kds");
    }

    public void ensureIndexes() {
        // Ascending index on created_at, the field that search passes to the inherited paging
        // search.
        collection.createIndex(Indexes.ascending("created_at"));
    }

    public void saveOrder(Order order) {
        upsert2(order);
    }

    // ------------------------------------------------------------------
    // Consultas
    // ------------------------------------------------------------------

    /** @throws NotFoundException quando não existir kds com o originId informado */
    public Order findByOriginId(String originId) throws NotFoundException {
        // Takes the first document with an exact origin_id match; if several share that value, the
        // server's natural order decides which one comes back.
        Document doc = collection.find(originIdFilter(originId)).first();
        if (doc == null) {
            throw new NotFoundException("kds");
        }
        // Converts through JSON: the stored document is serialised and parsed back into a fresh
        // Order with fromJson2.
        return (Order) new Order().fromJson2(doc.toJson());
    }

    /**
     * Busca tolerante a variações de separador ({@code -} ou {@code _}) no formato final
     * do originId, regex case-insensitive.
     *
     * @throws NotFoundException quando não existir kds compatível
     */
    public Order findByLooseOriginId(String originId) throws NotFoundException {
        // Each dash-separated part is quoted literally and the parts are rejoined with a class
        // accepting dash or underscore. For example, "ab-cd" becomes ^\Qab\E[-_]\Qcd\E$, which
        // matches "AB_cd". The split limit of -1 keeps trailing empty parts, so a trailing dash
        // still requires a trailing separator.
        String regex = "^" + Arrays.stream(originId.split("-", -1))
            .map(Pattern::quote)
            .collect(Collectors.joining("[-_]")) + "$";
        // The "i" option makes the whole origin_id match case-insensitive, not just the
        // separators.
        Bson f = Filters.regex("origin_id", regex, "i");
        Document doc = collection.find(f).first();
        if (doc == null) {
            throw new NotFoundException("kds");
        }
        return (Order) new Order().fromJson2(doc.toJson());
    }

    /** @throws NotFoundException quando não existir kds com o offlineProductId informado */
    public Order findByOfflineProductId(String offlineProductId) throws NotFoundException {
        // Matches an order when any element of its products array carries the given
        // offline_sale_product_id.
        Document doc = collection.find(offlineProductIdFilter(offlineProductId)).first();
        if (doc == null) {
            throw new NotFoundException("kds");
        }
        return (Order) new Order().fromJson2(doc.toJson());
    }

    public boolean existsByOriginId(String originId) {
        // countDocuments counts every match; only whether the count is above zero is used.
        return collection.countDocuments(originIdFilter(originId)) > 0;
    }

    // ------------------------------------------------------------------
    // Escrita
    // ------------------------------------------------------------------

    public void addHistoryWithStatus(String originId, OrderStatusHistory history) {
        // Same as addHistory with changeStatus true, so the order status also takes the entry's
        // status.
        addHistory(originId, history, true);
    }

    public void addHistory(String originId, OrderStatusHistory history, boolean changeStatus) {
        // All updates are combined into one updateOne, so the push and the sets apply together to
        // the single matched document. The match uses the inherited idFilter on originId, whereas
        // appendHistoryAndStatus matches on origin_id.
        List<Bson> updates = new ArrayList<>();
        updates.add(Updates.push("history", Document.parse(history.toJson(false))));
        // A finished entry flags the order for sending to the cloud, and an unfinished one clears
        // the flag; markSentToWeb clears it after sending.
        updates.add(Updates.set("pendent_sent_to_cloud", history.isFinished()));
        updates.add(Updates.set("updated_at", history.getCreatedAt()));

        // Without changeStatus, only the history and the timestamp move, and status keeps its
        // previous value.
        if (changeStatus) {
            updates.add(Updates.set("status", history.getStatus()));
        }

        collection.updateOne(idFilter(originId), Updates.combine(updates));
    }

    /**
     * Atualiza em uma única chamada o status do kds e acrescenta uma entrada no
     * histórico de status.
     */
    public void appendHistoryAndStatus(String originId, OrderStatusHistory history) {
        // Matches by origin_id with no upsert, so when no document matches nothing is written and
        // no error is raised.
        collection.updateOne(
            originIdFilter(originId),
            Updates.combine(
                Updates.push("history", Document.parse(history.toJson(false))),
                Updates.set("status", history.getStatus()),
                Updates.set("pendent_sent_to_cloud", history.isFinished()),
                Updates.set("updated_at", history.getCreatedAt())
            )
        );
    }

    public void markSentToWeb(String originId, Integer idWeb) {
        // Records the web id and clears pendent_sent_to_cloud, which together make a finished
        // order eligible for purgeOldSentOrders. Setting updated_at to now restarts the three-day
        // age that purge checks.
        collection.updateOne(
            idFilter(originId),
            Updates.combine(
                Updates.set("id_web", idWeb),
                Updates.set("pendent_sent_to_cloud", false),
                Updates.set("updated_at", FormatUtils.nowDateTimeMillis())
            )
        );
    }

    public void appendProductHistory(String offlineProductId, OrderStatusHistory history, boolean onOrder) {
        // Parsed once and reused, so the product history and, with onOrder, the order history
        // receive the same entry.
        Document historyDoc = Document.parse(history.toJson(false));

        List<Bson> updates = new ArrayList<>();
        // The $ positional operator targets the first products element matched by
        // offlineProductIdFilter. Only that product gets the history, status and timestamp.
        updates.add(Updates.push("products.$.kds_history", historyDoc));
        updates.add(Updates.set("products.$.kds_status", history.getStatus()));
        updates.add(Updates.set("products.$.updated_at", history.getCreatedAt()));

        // The order's own updated_at is touched even when onOrder is false.
        updates.add(Updates.set("updated_at", history.getCreatedAt()));

        // With onOrder, the entry also goes into the order history and drives the order status and
        // cloud flag, as appendHistoryAndStatus does.
        if (onOrder) {
            updates.add(Updates.push("history", historyDoc));
            updates.add(Updates.set("pendent_sent_to_cloud", history.isFinished()));
            updates.add(Updates.set("status", history.getStatus()));
        }

        collection.updateOne(offlineProductIdFilter(offlineProductId), Updates.combine(updates));
    }


    public void updateProductsAndCombos(String orderId, List<Product> products, List<Combo> combos) {
        // Replaces the products and combos arrays wholesale with what the given objects serialise,
        // dropping any stored per-product kds_history they lack. Both lists must be non-null,
        // since forEach is called on them; empty lists store empty arrays.
        List<Document> bsonProducts = new ArrayList<>();
        products.forEach(item -> bsonProducts.add(Document.parse(item.toJson(false))));

        List<Document> bsonCombos = new ArrayList<>();
        combos.forEach(item -> bsonCombos.add(Document.parse(item.toJson(false))));

        collection.updateOne(
            originIdFilter(orderId),
            Updates.combine(
                Updates.set("products", bsonProducts),
                Updates.set("combos", bsonCombos),
                Updates.set("updated_at", FormatUtils.nowDateTimeMillis())
            )
        );
    }


    public void updateOrderInfo(Order order, OrderStatusHistory history) {
        // Matches by the order's key through the inherited idFilter and rewrites the identity
        // fields from the order. It pushes the history entry but leaves status and
        // pendent_sent_to_cloud as they are.
        collection.updateOne(
            idFilter(order.getKey()),
            Updates.combine(
                Updates.push("history", Document.parse(history.toJson(false))),
                Updates.set("origin_id", order.getOriginId()),
                Updates.set("source_name", order.getSourceName()),
                Updates.set("from_transfer_id", order.getFromTransferId()),
                Updates.set("from_transfer_name", order.getFromTransferName()),
                Updates.set("code", order.getCode()),
                Updates.set("updated_at", history.getCreatedAt())
            )
        );
    }

    // ------------------------------------------------------------------
    // filtros / paginação
    // ------------------------------------------------------------------

    private Bson originIdFilter(String originId) {
        return Filters.eq("origin_id", originId);
    }

    private Bson kdsIdFilter(String idKds) {
        // Matches an order when the KDS id appears on a top-level product, on a combo, or on a
        // product nested inside a combo; the dotted paths reach into each array.
        return Filters.or(
            Filters.eq("products.kds_id", idKds),
            Filters.eq("combos.kds_id", idKds),
            Filters.eq("combos.products.kds_id", idKds)
        );
    }

    public Bson offlineProductIdFilter(String offlineProductId) {
        // The only public filter here; appendProductHistory depends on this exact array match for
        // its positional $ update.
        return Filters.eq("products.offline_sale_product_id", offlineProductId);
    }

    // ------------------------------------------------------------------
    // Repository contract
    // ------------------------------------------------------------------

    @Override
    public List<Order> search(PageRequest<KdsFilter> page) {
        return search(page, "created_at");
    }

    @Override
    public Bson toFilter(KdsFilter filtro) {
        // An empty document matches every order, so a filter with no criteria set returns
        // everything.
        Bson filter = new Document();

        if (!filtro.getStatus().isEmpty()) {
            // Assigned rather than combined because the filter is still empty at this point.
            filter = Filters.in("status", filtro.getStatus());
        }

        if (!FormatUtils.isEmptyText(filtro.getKdsId())) {
            // Updates.combine merges the filter documents into a single document, so criteria on
            // distinct fields all apply together.
            filter = Updates.combine(filter, kdsIdFilter(filtro.getKdsId()));
        }

        if (!FormatUtils.isBlankText(filtro.getSearch())) {
            String raw = filtro.getSearch().trim();
            Long codigo = FormatUtils.parseLongOrNull(raw);
            // The trimmed text is converted once into the accent-insensitive pattern used by every
            // branch below.
            String fuzzy = FormatUtils.toAccentInsensitiveRegex(raw);

            Bson inner;
            // partialSearch matches the pattern case-insensitively on code, table_name,
            // customer_name or original_code. Otherwise, numeric text such as "42" needs an exact
            // code or original_code match on an order whose origin is SALE. Any other text, such
            // as "ana", is regex-matched against code and customer_name.
            if (filtro.isPartialSearch()) {
                inner = Filters.or(
                    Filters.regex("code", fuzzy, "i"),
                    Filters.regex("table_name", fuzzy, "i"),
                    Filters.regex("customer_name", fuzzy, "i"),
                    Filters.regex("original_code", fuzzy, "i")
                );
            } else if (!FormatUtils.isNull(codigo)) {
                inner = Filters.and(
                    Filters.or(
                        Filters.eq("code", fuzzy),
                        Filters.eq("original_code", fuzzy)
                    ),
                    Filters.eq("origin", DocumentKind.SALE.name())
                );
            } else {
                inner = Filters.or(
                    Filters.regex("code", fuzzy, "i"),
                    Filters.regex("customer_name", fuzzy, "i")
                );
            }

            // Filters.and keeps the inner $or or $and as its own clause beside the criteria built
            // so far.
            filter = Filters.and(filter, inner);
        }

        if (!filtro.getNotSourceTypes().isEmpty()) {
            // Excludes listed source types; documents with no source_type field still pass $nin.
            filter = Updates.combine(filter, Filters.nin("source_type", filtro.getNotSourceTypes()));
        }

        if (!FormatUtils.isEmptyText(filtro.getSearchCustomer())) {
            // Quoted and anchored, so the customer name must match exactly apart from letter case.
            String clientName = "^" + Pattern.quote(filtro.getSearchCustomer().trim()) + "$";
            filter = Updates.combine(filter, Filters.regex("customer_name", clientName, "i"));
        }

        if (!FormatUtils.isEmptyText(filtro.getUpdatedAt())) {
            // Keeps only orders whose updated_at is before the given value.
            filter = Updates.combine(filter, Filters.lt("updated_at", filtro.getUpdatedAt()));
        }

        return filter;
    }

    // ------------------------------------------------------------------
    // Limpeza
    // ------------------------------------------------------------------

    /**
     * Remove kds finalizados ({@code CONCLUDED}/{@code CANCELED}/{@code DELIVERED}) mais antigos
     * que 3 dias que já foram enviados à nuvem ({@code pendent_sent_to_cloud} diferente de
     * {@code true} e com {@code id_web}).
     */
    public void purgeOldSentOrders() {
        Calendar cal = Calendar.getInstance();
        // Cutoff is the current local time minus three days.
        cal.add(Calendar.DATE, -3);
        // The single-branch $or is equivalent to its inner $and. pendent_sent_to_cloud must be
        // false or missing, and id_web must exist and be non-null, since $ne null also excludes
        // missing fields.
        Bson filter = Updates.combine(
            Filters.or(
                Filters.and(
                    Filters.ne("pendent_sent_to_cloud", true),
                    Filters.ne("id_web", null)
                )
            ),
            Filters.in("status", Arrays.asList(new String[]{"CONCLUDED", "CANCELED", "DELIVERED"})),
            Filters.lt("updated_at", FormatUtils.formatDateTimeMillis(cal.getTime()))
        );
        deleteMatching(filter);
    }

    /**
     * Remove kds em status finalizado ({@code CONCLUDED}/{@code CANCELED}/{@code DELIVERED})
     * mais antigos que 1 dia.
     */
    public void purgeOldFinishedOrders() {
        Calendar cal = Calendar.getInstance();
        // Shorter one-day cutoff and no cloud-send check, so finished orders are deleted whether
        // or not they reached the web.
        cal.add(Calendar.DATE, -1);
        Bson filter = Updates.combine(
            Filters.in("status", Arrays.asList(new String[]{"CONCLUDED", "CANCELED", "DELIVERED"})),
            Filters.lt("updated_at", FormatUtils.formatDateTimeMillis(cal.getTime()))
        );
        deleteMatching(filter);
    }
}
