/*
 * Persists queue jobs in the jobs collection for the queue worker. It saves, deletes and counts
 * attempts by _id, picks the next runnable job of a queue, generates unused ids, reports per-queue
 * counts and runs filtered paged search. Jobs are stored as their JSON with string ids.
 * findNextJob relies on availableAt holding epoch milliseconds as text and on createdAt for
 * ordering.
 */
package core.data.mongo;

import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.UpdateOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONObject;

import app.system.FormatUtils;
import config.StartupChecks;
import core.kds.model.PageRequest;
import core.kds.model.QueueTypeFilter;
import core.queue.model.QueueJob;

import static com.mongodb.client.model.Accumulators.first;
import static com.mongodb.client.model.Accumulators.sum;
import static com.mongodb.client.model.Aggregates.group;
import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.gte;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.lte;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Filters.regex;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.inc;
import static com.mongodb.client.model.Updates.set;

public class JobRepository extends BaseDao implements Repository<QueueJob, QueueTypeFilter> {
    private static final String collectionName = "jobs";

    public JobRepository() {
        super(collectionName);
    }

    public void saveJob(QueueJob job) {
        final Document d = Document.parse(job.toJson4());

        final Bson filter = idFilter(job.getId());

        // Upsert keyed on the job id: a new job is inserted, and a known one has its stored fields
        // overwritten.
        collection.updateOne(filter, new Document("$set", d), new UpdateOptions().upsert(true));
    }

    /**
     * attempts is added to the stored counter, not assigned, so passing 1 turns 3 into 4;
     * updatedAt is stamped with the current time in the same update.
     */
    public void incrementAttempts(QueueJob job, int attempts) {
        final Bson filter = idFilter(job.getId());

        final Bson inc = combine(
                inc("attempts", attempts),
                set("updatedAt", FormatUtils.formatDateTimeMillis(new Date(System.currentTimeMillis())))
        );

        collection.updateOne(filter, inc);
    }

    public void deleteJob(QueueJob item) {
        final Bson f = idFilter(item.getId());

        collection.findOneAndDelete(f);
    }

    private Bson idFilter(String id) {
        return eq("_id", id);
    }

    private Bson queueFilter(String queue) {
        return eq("queue", queue);
    }

    private Bson availableAtFilter(String availableAt) {
        return eq("availableAt", availableAt);
    }

    /**
     * True when a document with this _id exists; limit(1) stops after the first hit.
     */
    public boolean exists(String uniqueId) {
        return collection.find(combine(idFilter(uniqueId)))
                .limit(1).iterator().hasNext();
    }


    /**
     * term is used as a regular expression on payload.data.command, so regex characters in it take
     * effect and a plain word matches anywhere in the text.
     */
    public boolean existsByCommand(String term) {
        return collection.find(combine(regex("payload.data.command", term)))
                .limit(1).iterator().hasNext();
    }

    public QueueJob findById(String id) {
        final Bson f = combine(idFilter(id));

        final Document d = collection.find(f).first();
        if (d == null) return null;

        return (QueueJob) new QueueJob().fromJson2(d.toJson());
    }

    /**
     * A job is runnable when availableAt is null or absent, or not later than now in epoch
     * milliseconds, compared as strings. Among the runnable jobs of the queue, the first by
     * createdAt is returned, or null when there are none.
     */
    public QueueJob findNextJob(String queue) {
        final Bson filter = combine(
                queueFilter(queue),
                and(
                        or(availableAtFilter(null), lte("availableAt", String.valueOf(new Date().getTime())))
                        )
        );

        Bson orderBy = eq("createdAt", 1);

        final Document d = collection.find(filter).sort(orderBy).limit(1).first();
        if (d == null) return null;

        return  (QueueJob) new QueueJob().fromJson2(d.toJson());
    }

    /**
     * Draws random UUIDs until one is not used as an _id; synchronized so calls on this instance
     * run one at a time.
     */
    public synchronized String newUniqueId() {
        String uniqueId = UUID.randomUUID().toString();

        while (exists(uniqueId)) uniqueId = UUID.randomUUID().toString();

        return uniqueId;
    }

    public long countJobs() {
        return collection.countDocuments();
    }

    /**
     * Starts with one entry per configured category keyed by name. Jobs are then grouped by queue,
     * and each group's count is written into the matching entry as jobs. Categories without jobs
     * keep whatever their own JSON held.
     */
    public List<JSONObject> queueStatistics() {
        Map<String, JSONObject> queues = new HashMap<>();
        StartupChecks.getCategories().forEach(s -> queues.put(s.getName(), new JSONObject(s.toJson4())));

        final List<? extends Bson> aggregates = Collections.singletonList(
                group("$queue",
                        first("queue", "$queue"),
                        sum("jobs", 1)
                )
        );

        try (MongoCursor<Document> iterator = collection.aggregate(aggregates).iterator()) {
            while (iterator.hasNext()) {
                JSONObject json = new JSONObject(iterator.next().toJson());

                JSONObject log = queues.get(json.optString("queue"));

                log.put("jobs", json.optDouble("jobs"));
            }
        }

        return new ArrayList<>(queues.values());
    }

    /**
     * Removes every job of the queue named log.
     */
    public void clearLog() {
        collection.deleteMany(eq("queue", "log"));
    }

    @Override
    public List<QueueJob> search(PageRequest<QueueTypeFilter> request) {
        return search(request, "createdAt");
    }

    @Override
    public Bson toFilter(QueueTypeFilter filter) {
        // Starts from an empty document, which matches all jobs, and adds a condition only for
        // each criterion that is set.
        Bson f = new Document();

        final List<String> types = filter.getTypes();

        if (!types.isEmpty()) {
            // Types are trimmed and upper-cased before matching payload.displayName, so " sale "
            // matches "SALE".
            f = in("payload.displayName", types.stream().map(t -> t.trim().toUpperCase()).collect(Collectors.toList()));
        }

        if (!filter.getQueues().isEmpty()) {
            f = combine(f, in("queue", filter.getQueues()));
        }

        if (!FormatUtils.isEmptyText(filter.getFrom())) {
            // from and to are day strings extended to the first and last minute of the day, giving
            // an inclusive text range on createdAt; e.g. from X becomes "X 00:00" and to X becomes
            // "X 23:59".
            f = combine(f, gte("createdAt", filter.getFrom() + " 00:00"));
        }

        if (!FormatUtils.isEmptyText(filter.getTo())) {
            f = combine(f, lte("createdAt", filter.getTo() + " 23:59"));
        }

        return f;
    }
}
