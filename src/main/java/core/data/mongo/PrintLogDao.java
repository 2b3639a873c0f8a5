/*
 * Keeps print jobs in the "printLogs" collection, keyed by _id. Jobs are upserted with save, read
 * by id, paged by createdAt with no filtering, and pruned by deleteOlderThanOneDay.
 * generateUniqueId draws random UUIDs until it finds one that is not yet stored.
 */
package core.data.mongo;

import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.bson.conversions.Bson;

import app.system.FormatUtils;
import core.kds.model.PageRequest;
import core.kds.model.PrintLogFilter;
import core.model2.PrintJob;

public class PrintLogDao extends BaseDao implements Repository<PrintJob, PrintLogFilter> {

    private static final String collectionName3 = "printLogs";

    public PrintLogDao() {
        super(collectionName3);
    }

    /**
     * Upserts by _id, so saving the same job again overwrites the stored fields instead of adding
     * a second document.
     */
    public void save(PrintJob printJob) {
        collection.updateOne(
                byId(printJob.getId()),
                new Document("$set", Document.parse(printJob.toJson4())),
                new UpdateOptions().upsert(true)
        );
    }

    public PrintJob findById(String id) {
        Document document = collection.find(byId(id)).first();
        if (document == null) {
            return null;
        }
        return (PrintJob) new PrintJob().fromJson2(document.toJson());
    }

    private Bson byId(String id) {
        return Filters.eq("_id", id);
    }

    public boolean exists(String id) {
        final MongoCursor<Document> cursor = collection.find(
                Updates.combine(
                        byId(id)
                )
        ).limit(1).iterator();
        return cursor.hasNext();
    }

    /**
     * The returned id is only checked, not stored, so it stays free only until another writer uses
     * it. synchronized serializes calls on this DAO instance.
     */
    public synchronized String generateUniqueId() {
        String id = UUID.randomUUID().toString();
        while (exists(id)) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    /**
     * createdAt is compared as text against the cutoff formatted with
     * FormatUtils.formatDateTimeMillis. For example, a run at noon deletes jobs created before
     * noon of the previous day.
     */
    public void deleteOlderThanOneDay() {
        final Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.DAY_OF_MONTH, -1);
        collection.deleteMany(
                Filters.lt(
                        "createdAt",
                        FormatUtils.formatDateTimeMillis(cutoff.getTime())
                )
        );
    }

    @Override
    public List<PrintJob> search(PageRequest<PrintLogFilter> p) {
        return search(p, "createdAt");
    }

    /**
     * An empty document matches every job, so the filter argument has no effect on the search.
     */
    @Override
    public Bson toFilter(PrintLogFilter filter) {
        return new Document();
    }
}
