/*
 * Persists print points in "printPoints" and looks them up by either of two identifiers,
 * printPointId or unique_id, which byAnyId joins with OR. Writes are upserts matched on unique_id,
 * taken from the point's key. The find methods differ in whether soft-deleted points (deletedAt
 * set) are excluded and in which model the document is mapped to. toFilter narrows paged searches,
 * ordered by name, by protocol, by label-printer or balance brand, and by name.
 */
package core.data.mongo;

import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;

import app.system.FormatUtils;
import core.enums.DeviceType;
import core.enums.PrinterBrand;
import core.kds.model.PageRequest;
import core.kds.model.PrintPointFilter;
import core.model.JsonModel;
import core.data.model.device.LegacyPrintPoint;
import core.printer.model.PrintPoint;
import exceptions.NotFoundException;

public class PrintPointDao extends TypedDao<PrintPoint> implements Repository<PrintPoint, PrintPointFilter> {

    private static final String collectionName4 = "printPoints";

    public PrintPointDao() {
        super(collectionName4);
    }

    /**
     * The key is the unique_id used for the match and also the _id when the JSON carries none, so
     * a first save creates a document whose _id equals its unique_id.
     */
    public void save(PrintPoint printPoint) {
        final Document document = Document.parse(printPoint.toJson4());
        document.putIfAbsent("_id", printPoint.getKey());
        collection.updateOne(
                byUniqueId(printPoint.getKey()),
                new Document("$set", document),
                new UpdateOptions().upsert(true)
        );
    }

    /**
     * Matches printPointId or unique_id and includes deleted points. When several documents match,
     * the first one found is returned.
     */
    public PrintPoint findById(String id) {
        Document document = collection.find(byAnyId(id)).first();
        if (document == null) {
            return null;
        }
        return (PrintPoint) new PrintPoint().fromJson2(document.toJson());
    }

    public PrintPoint findByIdOrUniqueId(String id) {
        Document document = collection.find(byAnyId(id)).first();
        if (document == null) {
            return null;
        }
        return (PrintPoint) new PrintPoint().fromJson2(document.toJson());
    }

    /**
     * A null id yields null rather than an exception. Any other value is turned into text and must
     * match a non-deleted point, otherwise NotFoundException is thrown.
     */
    public PrintPoint requireById(Object printPointId) throws NotFoundException {
        if (FormatUtils.isNull(printPointId)) {
            return null;
        }
        final PrintPoint printPoint = findActive(String.valueOf(printPointId));
        if (FormatUtils.isNull(printPoint)) {
            throw new NotFoundException("object");
        }
        return printPoint;
    }

    /**
     * Updates.combine merges the id condition and the not-deleted condition into one filter
     * document, so both must hold.
     */
    public PrintPoint findActive(String printPointId) {
        final Document document = collection.find(
                Updates.combine(
                        byAnyId(printPointId),
                        notDeleted()
                )
        ).first();
        if (document == null) {
            return null;
        }
        return (PrintPoint) new PrintPoint().fromJson2(document.toJson());
    }

    /**
     * Same lookup as findActive, but the document is mapped to LegacyPrintPoint.
     */
    public LegacyPrintPoint findActiveLegacy(String printPointId) {
        final Document document = collection.find(
                Updates.combine(
                        byAnyId(printPointId),
                        notDeleted()
                )
        ).first();
        if (document == null) {
            return null;
        }
        return (LegacyPrintPoint) new LegacyPrintPoint().fromJson2(document.toJson());
    }

    /**
     * Checks unique_id only, so a point that matches on printPointId alone gives false.
     */
    public boolean existsByUniqueId(String printPointId) {
        return collection.countDocuments(
                byUniqueId(printPointId)
        ) > 0;
    }

    /**
     * Changes printPointId on the first document whose either id field holds the old value, and
     * stamps updated_at.
     */
    public void updatePrintPointId(String printPointId, String newPrintPointId) {
        collection.updateOne(
                byAnyId(printPointId),
                Updates.combine(
                        Updates.set("printPointId", newPrintPointId),
                        Updates.set("updated_at", FormatUtils.nowDateTimeMillis())
                )
        );
    }

    // returns the print point only when exactly one matches
    public PrintPoint findUnique(String ip, List<String> ips, String commPort, String commType) {
        // All matches are read, so two or more duplicates give null just as none does. commPort is
        // matched against communication_type and commType against command_type.
        final List<PrintPoint> list = new ArrayList<>();
        try (MongoCursor<Document> cursor = getCollection().find(
                Filters.and(
                        byIp(ip),
                        byPrintServerIps(ips),
                        Filters.eq("command_type", commType),
                        Filters.eq("communication_type", commPort),
                        notDeleted()
                )
        ).iterator()) {
            while (cursor.hasNext()) {
                final PrintPoint printPoint = (PrintPoint) new PrintPoint()
                        .fromJson2(cursor.next().toJson());
                list.add(printPoint);
            }
        }
        return list.size() == 1 ? list.get(0) : null;
    }

    private Bson byAnyId(String printPointId) {
        return Filters.or(
                byPrintPointId(printPointId),
                byUniqueId(printPointId)
        );
    }

    private Bson byPrintPointId(String printPointId) {
        return Filters.eq("printPointId", printPointId);
    }

    private Bson byUniqueId(String printPointId) {
        return Filters.eq("unique_id", printPointId);
    }

    private Bson byIp(String ip) {
        return Filters.eq("ip", ip);
    }

    /**
     * Matches when print_server.ip equals any entry of ips; an empty list matches nothing.
     */
    private Bson byPrintServerIps(List<String> ips) {
        return Filters.in("print_server.ip", ips);
    }

    private Bson notDeleted() {
        return Filters.eq("deletedAt", null);
    }

    @Override
    public List<PrintPoint> search(PageRequest<PrintPointFilter> p) {
        return search(p, "name");
    }

    /**
     * The filter must not be null. The three brand branches are exclusive and are checked in this
     * order: command types first, then the label-printer flag, then the balance rule, which
     * applies whenever neither of the others does.
     */
    public Bson toFilter(PrintPointFilter filter) {
        Bson _filter = notDeleted();
        if (!filter.getCommandTypes().isEmpty()) {
            final ArrayList<String> manufacturers = new ArrayList<>();
            // Expands each protocol into the brands that use it, so a point passes either by its
            // command_type or by a manufacturer whose brand speaks one of the protocols.
            filter.getCommandTypes().forEach(commandType -> {
                final List<String> m = PrinterBrand.forProtocol(commandType).stream()
                        .map(PrinterBrand::getCode).collect(Collectors.toList());
                manufacturers.addAll(m);
            });
            _filter = Updates.combine(_filter, Filters.or(
                    Filters.in("command_type", filter.getCommandTypes()),
                    Filters.in("manufacturer", manufacturers)
            ));
        } else if (!FormatUtils.isNull(filter.getLabelPrinter())) {
            final List<String> labels = Arrays.stream(PrinterBrand.values())
                    .filter(PrinterBrand::isLabelPrinter)
                    .map(PrinterBrand::getCode)
                    .collect(Collectors.toList());
            if (filter.isLabelPrinterIncluded()) {
                _filter = Updates.combine(_filter, Filters.in("manufacturer", labels));
            } else {
                _filter = Updates.combine(_filter, Filters.nin("manufacturer", labels));
            }
        } else {
            // When isBalanceIncluded is false, only manufacturers outside the balance brands pass,
            // and $nin also lets through points that have no manufacturer field.
            final List<String> balance = Arrays.stream(PrinterBrand.values())
                    .filter(d -> d.getCategory().equals(DeviceType.BALANCE))
                    .map(PrinterBrand::getCode)
                    .collect(Collectors.toList());
            if (filter.isBalanceIncluded()) {
                _filter = Updates.combine(_filter, Filters.in("manufacturer", balance));
            } else {
                _filter = Updates.combine(_filter, Filters.nin("manufacturer", balance));
            }
        }
        // The name is used as a case-insensitive regular expression without escaping. It therefore
        // matches anywhere in the name, and characters such as "." act as pattern symbols.
        if (!FormatUtils.isEmptyText(filter.getName())) {
            _filter = Updates.combine(_filter, Filters.regex(
                    "name", filter.getName(), "i"
            ));
        }
        return _filter;
    }

    /**
     * Delegates to requireById, so a null id returns null here as well.
     */
    @Override
    public PrintPoint findByIdOrThrow(Object id) throws NotFoundException {
        return requireById(id);
    }

    @Override
    public void upsert2(PrintPoint model) {
        save((PrintPoint) model);
    }
}
