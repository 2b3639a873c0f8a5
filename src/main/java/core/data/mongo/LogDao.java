/*
 * Keeps transfer records in the logs collection, keyed by a string _id. Records are written by
 * upsert, read back by id, and searched through Repository.search with a filter built from
 * reference, type, status and a day range on createdAt. newUniqueId supplies ids not yet in use,
 * and deleteOld prunes entries older than two days.
 */
package core.data.mongo;

import com.mongodb.client.FindIterable;
import com.mongodb.client.model.UpdateOptions;

import core.kds.model.PageRequest;
import core.kds.model.ReferenceFilter;
import core.model2.TransferRecord;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.gte;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.lt;
import static com.mongodb.client.model.Filters.lte;
import static com.mongodb.client.model.Updates.combine;
import static app.system.FormatUtils.formatDateTimeMillis;
import static app.system.FormatUtils.isEmptyText;

public class LogDao extends BaseDao implements Repository<TransferRecord, ReferenceFilter> {

    private static final String COLLECTION_NAME = "logs";

    public LogDao() {
        super(COLLECTION_NAME);
    }

    public void save(TransferRecord transferRecord) {
        // Upserts: the record's JSON fields are applied with $set to the document with the same
        // id, creating it if absent, so fields missing from the JSON keep their stored values.
        collection.updateOne(idFilter(transferRecord.getId()), new Document("$set", Document.parse(transferRecord.toJson4())), new UpdateOptions().upsert(true));
    }

    public TransferRecord findById(String id) {
        Document first = collection.find(idFilter(id)).first();
        // No match yields null rather than an empty record.
        if (first == null) {
            return null;
        }
        return new TransferRecord().fromJson2(first.toJson());
    }

    private Bson idFilter(String uuid) {
        return eq("_id", uuid);
    }

    private Bson referenceFilter(String reference) {
        return eq("reference", reference);
    }

    public boolean exists(String id) {
        FindIterable<Document> documents = collection.find(combine(idFilter(id))).limit(1);
        return documents.iterator().hasNext();
    }

    /**
     * Draws random UUIDs until one has no stored document; synchronized so two callers on this
     * instance are not checked at the same moment, though the id is not reserved until a record
     * with it is saved.
     */
    public synchronized String newUniqueId() {
        String uniqueId;
        do {
            uniqueId = UUID.randomUUID().toString();
        } while (exists(uniqueId));
        return uniqueId;
    }

    public void deleteOld() {
        Calendar calendar = Calendar.getInstance();
        // The cutoff is now minus two days, and deletion compares createdAt against that instant
        // as formatted by formatDateTimeMillis.
        calendar.add(Calendar.DAY_OF_MONTH, -2);
        collection.deleteMany(lt("createdAt", formatDateTimeMillis(calendar.getTime())));
    }

    @Override
    public List<TransferRecord> search(PageRequest<ReferenceFilter> filter) {
        return search(filter, "createdAt");
    }

    @Override
    public Bson toFilter(ReferenceFilter filter) {
        // Starts from an empty document, so a filter with no fields set matches every record.
        Bson result = new Document();

        List<String> types = filter.getTypes();

        if (!isEmptyText(filter.getReference())) {
            result = combine(result, referenceFilter(filter.getReference()));
        }

        if (!types.isEmpty()) {
            // Types are trimmed and upper-cased before matching, e.g. " sale " becomes "SALE";
            // status values are matched exactly as given.
            result = combine(result, in("type", types.stream().map(t -> t.trim().toUpperCase()).collect(Collectors.toList())));
        }

        if (!filter.getStatus().isEmpty()) {
            result = combine(result, in("status", filter.getStatus()));
        }

        if (!isEmptyText(filter.getFrom())) {
            // The bounds are widened to whole days: a from value D becomes "D 00:00" compared with
            // gte, and a to value D becomes "D 23:59" compared with lte.
            String dateTimePre = filter.getFrom() + " " + "00:00";
            result = combine(result, gte("createdAt", dateTimePre));
        }

        if (!isEmptyText(filter.getTo())) {
            String dateTimePre = filter.getTo() + " " + "23:59";
            result = combine(result, lte("createdAt", dateTimePre));
        }

        return result;
    }
}
