/*
 * Stores points of sale as documents that embed an array of cash-register statuses (posStatus),
 * each holding lists such as pick changes, customer credits, incomes and devolutions, and reads
 * them back as models parsed from JSON. Writes are single updateOne calls: whole-document upserts
 * with $set, guarded $push calls that skip duplicate unique ids, and positional posStatus.$
 * updates that touch only the status matched by unique_id. Most reads unwind posStatus and reshape
 * each element with a projection built from a blank model's JSON, so one status comes back per
 * output document. Two long aggregations build the closing summary and the financial report of one
 * status from its embedded entries plus a lookup into the sales collection. A cleanup pass removes
 * old, fully synced statuses, but only after their sales are cleaned up.
 */
package core.data.mongo;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONObject;

import exceptions.ApiException;
import exceptions.NotFoundException;
import app.system.FormatUtils;
import core.invoice.model.Payment;
import core.kds.model.PageRequest;
import core.kds.model.PointOfSaleFilter;
import core.data.model.customer.CustomerCredit;
import core.data.model.pos.Attribute;
import core.data.model.pos.DynamicClosing;
import core.data.model.pos.PointOfSale;
import core.data.model.pos.PosReport;
import core.data.model.pos.PosStatus;

public class PointOfSaleRepository extends BaseDao {

    /**
     * Hands "pointOfSales" to BaseDao, whose inherited collection field every method here queries.
     */
    public PointOfSaleRepository() {
        super("pointOfSales");
    }

    /**
     * Writes each key of document with $set, so fields absent from it keep their stored values;
     * upsert(true) inserts a new document when the filter matches none, taking the _id from an
     * equality filter such as byId.
     */
    private void upsert(Bson filter, Document document) {
        collection.updateOne(filter, new Document("$set", document), new UpdateOptions().upsert(true));
    }

    /**
     * Serializes the model, then upserts it under its id. For a point of sale that already exists,
     * posStatus and value are dropped from the update so the stored status array and value
     * survive; for a new one they are written as given. Example: saving a known id whose model has
     * an empty posStatus list leaves the stored statuses untouched.
     */
    public void savePointOfSale(PointOfSale pointOfSale) {
        Document doc = Document.parse(pointOfSale.toJson());
        // Guarantees an _id field even when the model's JSON omits it, keeping any value already
        // present.
        doc.putIfAbsent("_id", pointOfSale.getId());
        if (existsById(pointOfSale.getId())) {
            doc.remove("posStatus");
            doc.remove("value");
        }
        upsert(byId(pointOfSale.getId()), doc);
    }

    /**
     * Unlike savePointOfSale, always drops posStatus but keeps value, so the status array is never
     * replaced here while value is overwritten whenever the JSON carries it.
     */
    public void updatePointOfSale(PointOfSale pointOfSale) {
        Document doc = Document.parse(pointOfSale.toJson());
        doc.remove("posStatus");
        upsert(byId(pointOfSale.getId()), doc);
    }

    /**
     * Appends the status to the posStatus array of its point of sale. The filter also requires
     * that no stored status has the same unique_id, so a duplicate key matches no document and the
     * push is skipped silently; there is no upsert, so a missing point of sale is a no-op too.
     */
    public void addPosStatus(PosStatus posStatus) {
        collection.updateOne(
                Updates.combine(
                        byId(posStatus.getPointOfSaleId()),
                        Filters.not(byPosStatusUniqueId(posStatus.getKey()))),
                Updates.push("posStatus", Document.parse(posStatus.toJson())));
    }

    /**
     * Replaces the whole status element matched by unique_id through the positional posStatus.$
     * path; other statuses in the array are untouched, and an unknown key updates nothing.
     */
    public void updatePosStatus(PosStatus posStatus) {
        collection.updateOne(
                Updates.combine(
                        byId(posStatus.getPointOfSaleId()),
                        byPosStatusUniqueId(posStatus.getKey())),
                Updates.set("posStatus.$", Document.parse(posStatus.toJson())));
    }

    /**
     * Sets only the web id of the matched status, leaving its other fields and embedded lists as
     * stored.
     */
    public void setPosStatusIdWeb(PosStatus posStatus) {
        collection.updateOne(
                Updates.combine(
                        byId(posStatus.getPointOfSaleId()),
                        byPosStatusUniqueId(posStatus.getKey())),
                Updates.set("posStatus.$.posStatusIdWeb", posStatus.getPosStatusIdWeb()));
    }

    /**
     * Stores the model's close-pending flag on the matched status; findClosedPosStatuses skips
     * statuses where this flag is true.
     */
    public void setClosePending(PosStatus posStatus) {
        collection.updateOne(
                Updates.combine(
                        byId(posStatus.getPointOfSaleId()),
                        byPosStatusUniqueId(posStatus.getKey())),
                Updates.set("posStatus.$.close_pending", posStatus.isClosePending()));
    }

    /**
     * Empties the customer-credit list of the matched status by setting an empty array rather than
     * removing the field, so later reads see an empty list.
     */
    public void clearCustomerCredit(PosStatus posStatus) {
        collection.updateOne(
                Updates.combine(
                        byId(posStatus.getPointOfSaleId()),
                        byPosStatusUniqueId(posStatus.getKey())),
                Updates.set("posStatus.$.customerCredit", new ArrayList<>()));
    }

    /**
     * Same positional pattern as clearCustomerCredit, applied to the devolution list.
     */
    public void clearDevolution(PosStatus posStatus) {
        collection.updateOne(
                Updates.combine(
                        byId(posStatus.getPointOfSaleId()),
                        byPosStatusUniqueId(posStatus.getKey())),
                Updates.set("posStatus.$.devolution", new ArrayList<>()));
    }

    /**
     * Same positional pattern, applied to the income list.
     */
    public void clearIncome(PosStatus posStatus) {
        collection.updateOne(
                Updates.combine(
                        byId(posStatus.getPointOfSaleId()),
                        byPosStatusUniqueId(posStatus.getKey())),
                Updates.set("posStatus.$.income", new ArrayList<>()));
    }

    /**
     * The target status is chosen by the pick change's own posStatusUniqueId; posStatus only
     * supplies the point of sale id. A pick change whose unique_id already appears under any
     * status of that point of sale matches nothing, so repeated calls push it at most once.
     */
    public void addPickChange(PosStatus posStatus, Attribute pickChange) {
        collection.updateOne(
                Updates.combine(
                        byId(posStatus.getPointOfSaleId()),
                        byPosStatusUniqueId(pickChange.getPosStatusUniqueId()),
                        Filters.not(byPickChangeUniqueId(pickChange.getKey()))),
                Updates.push("posStatus.$.pickChange", Document.parse(pickChange.toJson())));
    }

    /**
     * Sets pickChangeIdWeb on one stored pick change by array position. The position is found in
     * the in-memory posStatus, so its pick change list must be in the same order as the stored
     * array; the query also requires a pick change with that key to exist.
     */
    public void updatePickChange(PosStatus posStatus, Attribute pickChange) {
        // Index of the pick change with the same key in posStatus; it stays null when none
        // matches.
        Integer foundIndex = null;
        for (int i = 0; i < posStatus.getPickChanges().size(); i++) {
            if (posStatus.getPickChanges().get(i).getKey().equals(pickChange.getKey())) {
                foundIndex = i;
                break;
            }
        }
        // Example: a key found at index 2 builds the path
        // posStatus.$.pickChange.2.pickChangeIdWeb, where $ is the status matched by unique_id.
        collection.updateOne(
                Updates.combine(
                        byId(posStatus.getPointOfSaleId()),
                        byPosStatusUniqueId(pickChange.getPosStatusUniqueId()),
                        byPickChangeUniqueId(pickChange.getKey())),
                Updates.set(
                        "posStatus.$.pickChange." + foundIndex + ".pickChangeIdWeb",
                        pickChange.getPickChangeIdWeb()));
    }

    /**
     * Looks up by _id regardless of deletedAt and leaves the posStatus and customerCredit arrays
     * out of the result; returns null when absent.
     */
    public PointOfSale findPointOfSale(String pointOfSaleId) {
        Document result = collection.find(byId(pointOfSaleId))
                .projection(posStatusProjection())
                .first();
        if (result == null) {
            return null;
        }
        return (PointOfSale) new PointOfSale().fromJson(result.toJson());
    }

    /**
     * Besides the id, requires deletedAt to be null or missing; status close times are not
     * checked. Uses the same projection as findPointOfSale.
     */
    public PointOfSale findOpenPointOfSale(String pointOfSaleId) {
        Document result = collection.find(
                        Updates.combine(
                                byId(pointOfSaleId),
                                notDeleted()))
                .projection(posStatusProjection())
                .first();
        if (result == null) {
            return null;
        }
        return (PointOfSale) new PointOfSale().fromJson(result.toJson());
    }

    /**
     * Same filter as findOpenPointOfSale but excludes only customerCredit, so the posStatus array
     * is returned.
     */
    public PointOfSale findPointOfSaleBrief(String pointOfSaleId) {
        Document result = collection.find(
                        Updates.combine(
                                byId(pointOfSaleId),
                                notDeleted()))
                .projection(noCustomerCreditProjection())
                .first();
        if (result == null) {
            return null;
        }
        return (PointOfSale) new PointOfSale().fromJson(result.toJson());
    }

    /**
     * Finds the point of sale that embeds a status with this unique_id; deleted points of sale are
     * included.
     */
    public PointOfSale findPointOfSaleByPosStatusId(String posStatusUniqueId) {
        Document result = collection.find(byPosStatusUniqueId(posStatusUniqueId))
                .projection(posStatusProjection())
                .first();
        if (result == null) {
            return null;
        }
        return (PointOfSale) new PointOfSale().fromJson(result.toJson());
    }

    /**
     * Returns the status with this unique_id whether open or closed, or null when none exists.
     */
    public PosStatus findPosStatus(String posStatusUniqueId) {
        List<Bson> dbOperations = buildPosStatusPipeline(byPosStatusUniqueId(posStatusUniqueId));

        Document result = collection.aggregate(dbOperations).first();
        if (result == null) {
            return null;
        }
        return (PosStatus) new PosStatus().fromJson(result.toJson());
    }

    /**
     * Only an open status qualifies, and instead of returning null it throws NotFoundException, so
     * callers get an error for a missing or closed status.
     */
    public PosStatus getPosStatus(String posStatusUniqueId) throws ApiException {
        List<Bson> dbOperations = buildPosStatusPipeline(
                Updates.combine(
                        byPosStatusUniqueId(posStatusUniqueId),
                        openPosStatus()));

        Document result = collection.aggregate(dbOperations).first();
        if (result == null) {
            throw new NotFoundException("pos status");
        }
        return (PosStatus) new PosStatus().fromJson(result.toJson());
    }

    /**
     * Returns the first open status registered for the app key, or null; if several open statuses
     * share the key, aggregation order decides which one.
     */
    public PosStatus findOpenPosStatus(String appKey) {
        List<Bson> dbOperations = buildPosStatusPipeline(
                Updates.combine(
                        byAppKey(appKey),
                        openPosStatus()));

        Document result = collection.aggregate(dbOperations).first();
        if (result == null) {
            return null;
        }
        return (PosStatus) new PosStatus().fromJson(result.toJson());
    }

    /**
     * The id is compared with the point of sale's _id, so this yields the first open status of
     * that point of sale, or null.
     */
    public PosStatus findPosStatusById(String posStatusId) {
        List<Bson> dbOperations = buildPosStatusPipeline(
                Updates.combine(
                        byId(posStatusId),
                        openPosStatus()));

        Document result = collection.aggregate(dbOperations).first();
        if (result == null) {
            return null;
        }
        return (PosStatus) new PosStatus().fromJson(result.toJson());
    }

    /**
     * Searches every status of every point of sale for a pick change with this unique_id.
     */
    public Attribute findPickChange(String pickChangeUniqueId) {
        List<Bson> dbOperations = new ArrayList<>();

        // Two unwinds turn each pick change into its own document, so the match below tests a
        // single element rather than any element of the nested arrays.
        dbOperations.add(Aggregates.unwind("$posStatus"));
        dbOperations.add(Aggregates.unwind("$posStatus.pickChange"));
        dbOperations.add(Aggregates.match(
                byPickChangeUniqueId(pickChangeUniqueId)
        ));
        // Reshapes the element with a projection built from a blank Attribute's JSON.
        dbOperations.add(Aggregates.project(Document.parse(new Attribute().toJsonObject().toString())));

        Document result = collection.aggregate(dbOperations).first();
        if (result == null) {
            return null;
        }
        return (Attribute) new Attribute().fromJson(result.toJson());
    }

    /**
     * Equality with null also matches documents where deletedAt is missing, so a point of sale
     * counts as live until deletePointOfSalesExcept stamps it.
     */
    private Bson notDeleted() {
        return Filters.eq("deletedAt", null);
    }

    /**
     * On whole documents this matches when any status has no close_datetime or a null one,
     * including a document with no posStatus field, since a missing field equals null; after an
     * unwind it tests that single status.
     */
    private Bson openPosStatus() {
        return Filters.eq("posStatus.close_datetime", null);
    }

    /**
     * Matches only statuses whose approved_pending is true; any other value or a missing flag does
     * not match.
     */
    private Bson approvedPending() {
        return Filters.eq("posStatus.approved_pending", true);
    }

    /**
     * Negates openPosStatus, so on a whole document it matches only when no status lacks a close
     * time.
     */
    private Bson closedPosStatus() {
        return Filters.not(openPosStatus());
    }

    /**
     * Matches the document key, which is the point of sale id.
     */
    public Bson byId(String pointOfSaleId) {
        return Filters.eq("_id", pointOfSaleId);
    }

    /**
     * The status filters below address fields inside posStatus, so on whole documents they match
     * if any status matches, while after an unwind they test one status.
     */
    public Bson byPosStatusUniqueId(String posStatusUniqueId) {
        return Filters.eq("posStatus.unique_id", posStatusUniqueId);
    }

    /**
     * Used by hasOtherOpenPosStatus after an unwind, where it excludes exactly one status.
     */
    private Bson uniqueIdNotEquals(String posStatusUniqueId) {
        return Filters.ne("posStatus.unique_id", posStatusUniqueId);
    }

    public Bson byAppKey(String appKey) {
        return Filters.eq("posStatus.app_key", appKey);
    }

    private Bson byUserId(String userId) {
        return Filters.eq("posStatus.user_id", userId);
    }

    /**
     * Reaches into the pick changes nested inside statuses; findPickChange applies it after
     * unwinding both levels.
     */
    private Bson byPickChangeUniqueId(String pickChangeUniqueId) {
        return Filters.eq("posStatus.pickChange.unique_id", pickChangeUniqueId);
    }

    /**
     * Merges two exclusion specs into {posStatus:false, customerCredit:false}; Filters.eq serves
     * here only to produce field:false pairs for a projection.
     */
    private Bson posStatusProjection() {
        return Updates.combine(
                noPosStatusProjection(),
                noCustomerCreditProjection()
        );
    }

    private Bson noPosStatusProjection() {
        return Filters.eq("posStatus", false);
    }

    private Bson noCustomerCreditProjection() {
        return Filters.eq("customerCredit", false);
    }

    /**
     * Shared by the status reads and checks: the unwind comes first so the filter and projection
     * see one status per document, with fields addressed as posStatus.x. The list is mutable and
     * handed back, so callers can append stages, as the summary and report pipelines do.
     */
    private List<Bson> buildPosStatusPipeline(Bson filter) {
        List<Bson> dbOperations = new ArrayList<>();

        dbOperations.add(Aggregates.unwind("$posStatus"));
        dbOperations.add(Aggregates.match(filter));
        // The projection spec is a blank PosStatus's JSON, so the output fields follow that
        // class's JSON form.
        dbOperations.add(Aggregates.project(Document.parse(new PosStatus().toJsonObject().toString())));

        return dbOperations;
    }

    /**
     * True when the point of sale has at least one open status; limit(1) stops after the first
     * match.
     */
    public boolean hasOpenPointOfSale(String pointOfSaleId) {
        return collection.find(Updates.combine(
                byId(pointOfSaleId),
                openPosStatus()
        )).limit(1).iterator().hasNext();
    }

    /**
     * True when any status of the point of sale has approved_pending set.
     */
    public boolean hasApprovedPendingPointOfSale(String pointOfSaleId) {
        return collection.find(Updates.combine(
                byId(pointOfSaleId),
                approvedPending()
        )).limit(1).iterator().hasNext();
    }

    /**
     * Checks that this particular status exists and is still open.
     */
    public boolean hasOpenPosStatus(String posStatusUniqueId) {
        List<Bson> dbOperations = buildPosStatusPipeline(
                Updates.combine(
                        byPosStatusUniqueId(posStatusUniqueId),
                        openPosStatus()));

        return collection.aggregate(dbOperations).iterator().hasNext();
    }

    /**
     * True when any open status in the collection belongs to the user, across all points of sale.
     */
    public boolean hasOpenPosStatusByUser(String user_id) {
        List<Bson> dbOperations = buildPosStatusPipeline(
                Updates.combine(
                        byUserId(user_id),
                        openPosStatus()));

        return collection.aggregate(dbOperations).iterator().hasNext();
    }

    /**
     * Like hasOpenPosStatusByUser but tests approved_pending instead, so the status may be open or
     * closed.
     */
    public boolean hasApprovedPosStatusByUser(String user_id) {
        List<Bson> dbOperations = buildPosStatusPipeline(
                Updates.combine(
                        byUserId(user_id),
                        approvedPending()));

        return collection.aggregate(dbOperations).iterator().hasNext();
    }

    /**
     * Same check as hasApprovedPosStatusByUser, keyed by app_key.
     */
    public boolean hasApprovedPosStatusByAppKey(String app_key) {
        List<Bson> dbOperations = buildPosStatusPipeline(
                Updates.combine(
                        byAppKey(app_key),
                        approvedPending()));

        return collection.aggregate(dbOperations).iterator().hasNext();
    }

    /**
     * All three conditions apply to the same unwound status, so it must have this unique_id,
     * belong to the user and be open.
     */
    public boolean hasOpenPosStatusForUser(String posStatusUniqueId, String user_id) {
        List<Bson> dbOperations = buildPosStatusPipeline(
                Updates.combine(
                        byPosStatusUniqueId(posStatusUniqueId),
                        byUserId(user_id),
                        openPosStatus()));

        return collection.aggregate(dbOperations).iterator().hasNext();
    }

    /**
     * True for deleted and live documents alike; combine with a single filter is just that filter.
     */
    public boolean existsById(String pointOfSaleId) {
        return collection.find(Updates.combine(
                byId(pointOfSaleId)
        )).limit(1).iterator().hasNext();
    }

    // A self-service (totem) point of sale: its sales are published to the apps once closed
    public boolean isWaiterPos(String pointOfSaleId) {
        PointOfSale pointOfSale = findPointOfSale(pointOfSaleId);
        // A missing point of sale yields false instead of failing.
        return pointOfSale != null && pointOfSale.hasTotem();
    }

    /**
     * Like existsById but ignores documents stamped with deletedAt.
     */
    public boolean existsNotDeleted(String pointOfSaleId) {
        return collection.find(Updates.combine(
                byId(pointOfSaleId),
                notDeleted()
        )).limit(1).iterator().hasNext();
    }

    /**
     * Used by generateUniqueId to avoid reusing a status key.
     */
    public boolean existsByPosStatusUniqueId(String posStatusUniqueId) {
        return collection.find(byPosStatusUniqueId(posStatusUniqueId)).limit(1).iterator().hasNext();
    }

    /**
     * True when any open status other than this one exists in the whole collection, not just
     * within one point of sale.
     */
    public boolean hasOtherOpenPosStatus(String posStatusUniqueId) {
        return collection.aggregate(
                buildPosStatusPipeline(
                        Updates.combine(
                                uniqueIdNotEquals(posStatusUniqueId),
                                openPosStatus()))).iterator().hasNext();
    }

    /**
     * Counts point of sale documents, not statuses, with at least one open status; deleted
     * documents are included, unlike listOpenPointOfSales.
     */
    public long countOpenPointOfSales() {
        return collection.countDocuments(openPosStatus());
    }

    /**
     * Returns live points of sale with at least one open status, without their posStatus and
     * customerCredit arrays.
     */
    public List<PointOfSale> listOpenPointOfSales() {
        List<PointOfSale> result = new ArrayList<>();

        // try-with-resources closes the cursor even if parsing a document throws.
        try (MongoCursor<Document> docs = collection.find(Updates.combine(
                        notDeleted(),
                        openPosStatus()))
                .projection(posStatusProjection()).iterator()) {
            while (docs.hasNext()) {
                Document doc = docs.next();
                PointOfSale pointOfSale = (PointOfSale) new PointOfSale().fromJson(doc.toJson());
                result.add(pointOfSale);
            }
        }

        return result;
    }

    /**
     * Returns live points of sale none of whose statuses is open, with the same projection as the
     * open list.
     */
    public List<PointOfSale> listClosedPointOfSales() {
        List<PointOfSale> result = new ArrayList<>();

        try (MongoCursor<Document> docs = collection.find(
                        Updates.combine(
                                notDeleted(),
                                closedPosStatus()))
                .projection(posStatusProjection()).iterator()) {
            while (docs.hasNext()) {
                Document doc = docs.next();
                PointOfSale pointOfSale = (PointOfSale) new PointOfSale().fromJson(doc.toJson());
                result.add(pointOfSale);
            }
        }

        return result;
    }

    /**
     * Lists the pick changes of one status, newest first by datetime; an unknown status or one
     * without pick changes yields an empty list, since unwind drops missing or empty arrays.
     */
    public List<Attribute> listPickChanges(String posStatusUniqueId) {
        List<Attribute> result = new ArrayList<>();

        List<Bson> dbOperations = new ArrayList<>();

        dbOperations.add(Aggregates.unwind("$posStatus"));
        dbOperations.add(Aggregates.match(
                byPosStatusUniqueId(posStatusUniqueId)
        ));
        // This unwind runs after the match so only the chosen status's pick changes are expanded.
        dbOperations.add(Aggregates.unwind("$posStatus.pickChange"));
        dbOperations.add(Aggregates.project(Document.parse(new Attribute().toJsonObject().toString())));
        // Sorts after the projection, so datetime refers to the projected Attribute field.
        dbOperations.add(Aggregates.sort(Filters.eq("datetime", -1)));

        try (MongoCursor<Document> docs = collection.aggregate(dbOperations).iterator()) {
            while (docs.hasNext()) {
                Document doc = docs.next();
                Attribute pickChange = (Attribute) new Attribute().fromJson(doc.toJson());
                result.add(pickChange);
            }
        }

        return result;
    }

    /**
     * Adapts this collection to the generic Repository paging contract; the anonymous class reads
     * the outer repository's collection and filter helpers.
     */
    public Repository<PointOfSale, PointOfSaleFilter> queryFactory() {
        return new Repository<PointOfSale, PointOfSaleFilter>() {
            @Override
            public List<PointOfSale> search(PageRequest<PointOfSaleFilter> page) {
                // Delegates to the two-argument search with "_id" as its extra argument.
                return search(page, "_id");
            }

            @Override
            public Bson toFilter(PointOfSaleFilter filter) {
                // The filter's criteria are not consulted; every search is limited to documents
                // without deletedAt.
                return PointOfSaleRepository.this.notDeleted();
            }

            @Override
            public List<Bson> buildPipeline(PointOfSaleFilter filter,
                                            Bson query) {
                final List<Bson> pipeline = new ArrayList<>();
                pipeline.add(Aggregates.match(query));
                Document projection = Document.parse(new PointOfSale().toJsonObject().toString());
                // Overrides the posStatus projection with a $slice of -1, so each result carries
                // only the last status; for statuses [a, b, c] it returns [c].
                projection.put("posStatus", new Document("$slice", Arrays.asList("$posStatus", -1)));
                pipeline.add(Aggregates.project(projection));
                return pipeline;
            }

            @Override
            public MongoCollection<Document> getCollection() {
                return PointOfSaleRepository.this.collection;
            }
        };
    }

    /**
     * Draws random UUIDs until one is not already a status unique_id anywhere in the collection.
     */
    public String generateUniqueId() {
        String unique_id = UUID.randomUUID().toString();
        while (existsByPosStatusUniqueId(unique_id)) {
            unique_id = UUID.randomUUID().toString();
        }
        return unique_id;
    }

    /**
     * Builds the closing summary of one status as a list of payment-setting groups, each holding
     * payment methods and their card brands with registered and declared totals. Entries come from
     * the opening cash figure, received incomes, added customer credits and the payments of live
     * sales linked by status id. With a blank userId all users merge into one group per setting;
     * otherwise groups are split by user.
     */
    public List<DynamicClosing> listSalesSummaries(String posStatusUniqueId, String userId) {
        List<DynamicClosing> result = new ArrayList<>();

        // Starts from one unwound status matched by unique_id, so later stages see its fields at
        // top level.
        final List<Bson> pipeline = buildPosStatusPipeline(
                byPosStatusUniqueId(posStatusUniqueId)
        );

        // Template applied to each sale payment below; when userId is given, each payment also
        // carries the user_id of its sale so results can be split by user.
        JSONObject paymentJson = new Payment().toPaymentJson();
        if (!FormatUtils.isEmptyText(userId)) {
            paymentJson.put("user_id", "$$sale.user_id");
        }

        // Joins sales whose pos_status_id equals this status's unique_id into an array named
        // sales.
        pipeline.add(Aggregates.lookup(
                "sales",
                "unique_id",
                "pos_status_id",
                "sales"));

        // Normalizes each source into an array: pick changes become signed values (PICK negative,
        // others positive, e.g. PICK 30 and CHANGE 20 give [-30, 20]); only incomes with
        // received_date are kept; ADD credits are kept whole; DEC credit values are negated; live
        // sales with sale true become arrays of reshaped payments. Each $ifNull turns a missing
        // source into an empty array.
        pipeline.add(Aggregates.project(Document.parse(
                "{" +
                        "\"open_value\":1," +
                        "\"user_id\":1," +
                        "\"pickChange\":{" +
                            "\"$ifNull\":[" +
                                "{\"$map\":{" +
                                    "\"input\":\"$pickChange\"," +
                                    "\"as\":\"pc\"," +
                                    "\"in\":{" +
                                        "\"$multiply\":[" +
                                            "\"$$pc.value\"," +
                                            "{\"$cond\":{" +
                                                "\"if\":{\"$eq\":[\"$$pc.type\",\"PICK\"]}," +
                                                "\"then\":-1," +
                                                "\"else\":1" +
                                            "}}]" +
                                    "}" +
                                "}}," +
                            "[]]" +
                        "}," +
                        "\"income\":{" +
                            "\"$ifNull\":[" +
                                "{\"$filter\":{" +
                                    "\"input\":\"$income\"," +
                                    "\"as\":\"inc\"," +
                                    "\"cond\":{\"$ne\":[\"$$inc.received_date\",null]}" +
                                    "}" +
                                "}," +
                            "[]]" +
                        "}, " +
                        "\"addCustomerCredit\":{" +
                            "\"$ifNull\":[" +
                                "{\"$filter\":{" +
                                    "\"input\":\"$customerCredit\"," +
                                    "\"as\":\"cc\"," +
                                    "\"cond\":{\"$eq\":[\"$$cc.type\",\"ADD\"]}" +
                                    "}" +
                                "}," +
                            "[]]" +
                        "}," +
                        "\"decCustomerCredit\":{" +
                            "\"$ifNull\":[" +
                                "{\"$map\":{" +
                                    "\"input\":{\"$filter\":{" +
                                        "\"input\":\"$customerCredit\"," +
                                        "\"as\":\"cc\"," +
                                        "\"cond\":{\"$eq\":[\"$$cc.type\",\"DEC\"]}" +
                                        "}" +
                                    "}," +
                                "\"as\":\"cc\"," +
                                "\"in\":{" +
                                    "\"$multiply\":[\"$$cc.value\",-1]" +
                                    "}" +
                                "}}," +
                            "[]]" +
                        "}," +
                        "\"sales\":{" +
                            "\"$ifNull\":[" +
                                "{\"$map\":{" +
                                    "\"input\":{" +
                                        "\"$filter\":{" +
                                            "\"input\":\"$sales\"," +
                                            "\"as\":\"sale\"," +
                                            "\"cond\":{\"$and\":[" +
                                                "{\"$eq\":[\"$$sale.sale\",true]}," +
                                                "{\"$eq\":[\"$$sale.deletedAt\",null]}" +
                                            "]}" +
                                        "}" +
                                    "}," +
                                    "\"as\":\"sale\"," +
                                    "\"in\":{" +
                                        "\"$map\":{" +
                                            "\"input\":\"$$sale.payments\"," +
                                            "\"as\":\"payment\"," +
                                            "\"in\":" + paymentJson +
                                        "}" +
                                    "}" +
                                "}}," +
                            "[]]" +
                        "}" +
                "}")));

        // Concatenates payment lists into one array whose elements are themselves arrays: a
        // synthetic cash entry, each income's payments, each added credit's payments and each
        // sale's payments. The cash entry uses method id 1 and a fixed name, and its one
        // installment is open_value plus the signed pick changes plus the negated DEC credits;
        // e.g. 100 opening, PICK 30, CHANGE 20 and a DEC credit of 10 give 80. $ifNull with a null
        // first argument makes the stage emit the literal, so 1 is not read as an include flag.
        pipeline.add(Aggregates.project(Document.parse(
                "{" + "\"payments\":{" +
                        "\"$concatArrays\":[[[" +
                            "{" +
                                "\"payment_method_id\":{\"$ifNull\":[null,1]}," +
                                "\"payment_method\":{\"$ifNull\":[null,\"Dinheiro\"]}," +
                                "\"payment_settings_id\":{\"$ifNull\":[null,null]}," +
                                "\"payment_settings\":{\"$ifNull\":[null,null]}," +
                                "\"card_brand_id\":{\"$ifNull\":[null,null]}," +
                                "\"card_brand\":{\"$ifNull\":[null,null]}, " +
                                "\"user_id\":\"$user_id\"," +
                                "\"installments\":[{" +
                                    "\"value\":{\"$add\":[{\"$sum\":\"$pickChange\"},{\"$sum\":\"$decCustomerCredit\"},\"$open_value\"]}}]," +
                                "\"tefOperation\":{\"$ifNull\":[null,null]}" +
                            "}]]," +
                        "\"$income.payments\"," +
                        "\"$addCustomerCredit.payments\"," +
                        "\"$sales\"]" +
                "}}"
        )));

        // Two unwinds are needed because payments is an array of arrays; after both, each document
        // is one payment.
        pipeline.add(Aggregates.unwind("$payments"));
        pipeline.add(Aggregates.unwind("$payments"));

        // Projects each payment to the Payment JSON fields; without a userId the user_id field is
        // dropped, so every payment takes the fallback user in the group below.
        JSONObject projectJson = new Payment().toJsonObject();
        if (FormatUtils.isEmptyText(userId)) {
            projectJson.remove("user_id");
        }

        pipeline.add(Aggregates.project(Document.parse(projectJson.toString())));

        // Groups payments by method, user, setting and card brand. The user is the payment's own
        // user_id when present, otherwise the quoted userId argument, so a null userId becomes the
        // string "null". The setting key is "TEF" when tefOperation is set, the card provider for
        // ONLINE payments and payment_settings_id otherwise; the brand key falls back to
        // payment_method_id when empty or null. value sums installment values, and tefOperation
        // marks TEF or ONLINE payments as automatic.
        pipeline.add(Aggregates.group(
                Document.parse(
                        "{\"payment_method_id\":\"$payment_method_id\"," +
                                "\"user_id\":{\"$cond\":{\"if\":{\"$and\":[{\"$ne\":[\"$user_id\",undefined]},{\"$ne\":[\"$user_id\",null]}]},\"then\":\"$user_id\",\"else\":" + JSONObject.quote(String.valueOf(userId)) + "}}," +
                                "\"payment_setting_id\":{\"$cond\":{\"if\":{\"$eq\":[\"$tefOperation\",null]},\"then\":{\"$cond\":{\"if\":{\"$eq\":[\"$type\",\"ONLINE\"]},\"then\":\"$card_provider_name\",\"else\":\"$payment_settings_id\"}},\"else\":\"TEF\"}}," +
                                "\"card_brand_id\":{\"$let\":{\"vars\":{\"card_brand_default\":{" +
                                "\"$cond\":{" +
                                    "\"if\":{\"$eq\":[\"$tefOperation\",null]}," +
                                    "\"then\":\"$card_brand_id\"," +
                                    "\"else\":\"$card_brand_name\"}" +
                                "}" +
                                "}," +
                                "\"in\":{\"$cond\":{" +
                                    "\"if\":{\"$or\":[{\"$eq\":[\"$$card_brand_default\",null]},{\"$eq\":[\"$$card_brand_default\",\"\"]}]}," +
                                    "\"then\":\"$payment_method_id\"," +
                                    "\"else\":\"$$card_brand_default\"" +
                                "}}}}" +
                                "}"
                ),
                Accumulators.first("payment_method_name", "$payment_method"),
                Accumulators.first("payment_setting_name", Document.parse(
                        "{\"$cond\":{" +
                        "\"if\":{\"$eq\":[\"$tefOperation\",null]}," +
                        "\"then\":{\"$cond\":{\"if\":{\"$eq\":[\"$type\",\"ONLINE\"]}," +
                        "\"then\":\"$card_provider_name\"," +
                        "\"else\":\"$payment_settings\"}}," +
                        "\"else\":\"TEF\"" +
                        "}}"
                        )),
                Accumulators.first("card_brand_name", Document.parse(
                        "{\"$cond\":{" +
                                "\"if\":{\"$eq\":[\"$tefOperation\",null]}," +
                                "\"then\":\"$card_brand\"," +
                                "\"else\":\"$card_brand_name\"" +
                                "}}"
                )),
                Accumulators.sum(
                        "value",
                        Document.parse(
                                "{\"$sum\":\"$installments.value\"}"
                        )),
                Accumulators.first(
                        "tefOperation",
                        Document.parse(
                                "{\"$cond\":{" +
                                            "\"if\":{\"$eq\":[\"$tefOperation\",null]}," +
                                            "\"then\":{\"$cond\":{" +
                                                    "\"if\":{\"$eq\":[\"$type\",\"ONLINE\"]}," +
                                                    "\"then\":true," +
                                                    "\"else\":false" +
                                                    "}}," +
                                            "\"else\":true" +
                                "}}"
                        ))

        ));

        // Rounds value to cents: the nudge of 0.00001 away from zero absorbs binary error before
        // truncation, e.g. 0.29 becomes 28.999999999999996 cents, then 29.00000999, truncates to
        // 29 and gives 0.29; -0.29 likewise gives -0.29.
        pipeline.add(Aggregates.project(Document.parse(
                "{" +
                        "\"_id\":1," +
                        "\"payment_method_name\":1," +
                        "\"payment_setting_name\":1," +
                        "\"card_brand_name\":1," +
                        "\"value\":{\"$divide\":[{\"$trunc\":{\"$add\":[{\"$multiply\":[\"$value\",100]},{\"$cond\":{\"if\":{\"$gte\":[\"$value\",0]},\"then\":0.00001,\"else\":-0.00001}}]}},100]}," +
                        "\"tefOperation\":1" +
                "}"
        )));

        // Sorting by brand before the next group makes each brands array come out in brand id
        // order.
        pipeline.add(Aggregates.sort(Filters.eq("_id.card_brand_id", 1)));

        // Collapses brands into one entry per method, setting and user, summing the rounded brand
        // values and pushing each brand with registered equal to its value and declared null for
        // non-automatic payments.
        pipeline.add(Aggregates.group(
                Document.parse(
                        "{\"payment_method_id\":\"$_id.payment_method_id\"" +
                                ",\"payment_setting_id\":\"$_id.payment_setting_id\"" +
                                ",\"user_id\":\"$_id.user_id\"" +
                                "}"
                ),
                Accumulators.first("payment_method_name", "$payment_method_name"),
                Accumulators.first("payment_setting_name", "$payment_setting_name"),
                Accumulators.sum("payment_method_value", "$value"),
                Accumulators.push("brands", Document.parse(
                        "{" +
                                "\"id\":\"$_id.card_brand_id\"," +
                                "\"name\":\"$card_brand_name\"," +
                                "\"registered\":\"$value\"," +
                                "\"declared\":{" +
                                    "\"$cond\":{" +
                                        "\"if\":{\"$eq\":[\"$tefOperation\",false]}," +
                                        "\"then\":null," +
                                        "\"else\":\"$value\"" +
                                    "}" +
                                "}" +
                        "}"
                )),
                Accumulators.first("tefOperation", "$tefOperation")

        ));

        // Rounds the summed method value again, since adding rounded brand values can reintroduce
        // floating error; same nudge as above.
        pipeline.add(Aggregates.project(Document.parse(
                "{" +
                        "\"_id\":1," +
                        "\"payment_method_name\":1," +
                        "\"payment_setting_name\":1," +
                        "\"payment_method_value\":{\"$divide\":[{\"$trunc\":{\"$add\":[{\"$multiply\":[\"$payment_method_value\",100]},{\"$cond\":{\"if\":{\"$gte\":[\"$payment_method_value\",0]},\"then\":0.00001,\"else\":-0.00001}}]}},100]}," +
                        "\"brands\":1," +
                        "\"tefOperation\":1" +
                "}"
        )));

        // Orders methods by id so the next push lists them in that order.
        pipeline.add(Aggregates.sort(Filters.eq("_id.payment_method_id", 1)));

        // Collapses methods into one entry per setting and user. card_brands becomes null when the
        // first brand id is null, otherwise the brands array; declared again stays null for
        // non-automatic methods. tefOperation is taken from the first method, so a setting mixing
        // automatic and manual methods reports whichever sorted first.
        pipeline.add(Aggregates.group(
                Document.parse("{\"payment_setting_id\":\"$_id.payment_setting_id\", " +
                        "\"user_id\":\"$_id.user_id\"}"),
                Accumulators.first(
                        "payment_setting_name",
                        "$payment_setting_name"
        ),
                Accumulators.push("payment_methods", Document.parse(
                        "{" +
                                "\"id\":\"$_id.payment_method_id\"" +
                                ",\"name\":\"$payment_method_name\"" +
                                ",\"registered\":\"$payment_method_value\"" +
                                ",\"declared\":{" +
                                    "\"$cond\":{" +
                                        "\"if\":{\"$eq\":[\"$tefOperation\",false]}," +
                                        "\"then\":null," +
                                        "\"else\":\"$payment_method_value\"" +
                                    "}" +
                                "}" +
                                ",\"card_brands\":{" +
                                    "\"$cond\":{" +
                                        "\"if\":{\"$eq\":[{\"$arrayElemAt\":[\"$brands.id\",0]},null]}," +
                                        "\"then\":null," +
                                        "\"else\":\"$brands\"" +
                                    "}" +
                                "}" +
                        "}"
                )),
                Accumulators.first("tefOperation", "$tefOperation")
        ));

        // Renames the group key into id and user_id, exposes tefOperation as auto and removes _id
        // before each document is parsed into DynamicClosing.
        pipeline.add(Aggregates.project(Document.parse(
                "{" +
                        "\"_id\":0," +
                        "\"id\":\"$_id.payment_setting_id\"," +
                        "\"user_id\":\"$_id.user_id\"," +
                        "\"name\":\"$payment_setting_name\"," +
                        "\"auto\":\"$tefOperation\"," +
                        "\"payment_methods\":\"$payment_methods\"" +
                        "}"
        )));

        // Orders settings by id for a stable result.
        pipeline.add(Aggregates.sort(Filters.eq("id", 1)));

        try (MongoCursor<Document> docs = collection.aggregate(pipeline).iterator()) {
            while (docs.hasNext()) {
                Document doc = docs.next();
                DynamicClosing closing = (DynamicClosing) new DynamicClosing().fromJson(doc.toJson());
                result.add(closing);
            }
        }

        return result;
    }

    /**
     * Computes the financial report of one status from its pick changes, customer credits,
     * received incomes, live devolutions and linked live sales; returns null when the status does
     * not exist. Each stage narrows the previous one: per-entry amounts, sums, rounded figures
     * with zeros shown as null, then the operational result.
     */
    public PosReport getPosReport(String posStatusUniqueId) {

        List<Bson> dbOperations = buildPosStatusPipeline(byPosStatusUniqueId(posStatusUniqueId));

        // Joins sales whose pos_status_id equals the status unique_id, as in listSalesSummaries.
        dbOperations.add(Aggregates.lookup(
                "sales",
                "unique_id",
                "pos_status_id",
                "sales"));

        // Splits each entry into typed amounts with a 0/1 multiplier, e.g. a PICK of 30 becomes
        // {pick: 30, change: 0}; credits become {dec, add}. Incomes without received_date and
        // devolutions with deleted_at are dropped, sales must have sale true and no deletedAt, and
        // null amounts become 0 so the sums below never meet null.
        dbOperations.add(Aggregates.project(Document.parse(
                "{" +
                    "\"open_value\":1," +
                    "\"pickChange\":{" +
                        "\"$ifNull\":[" +
                            "{\"$map\":{" +
                                "\"input\":\"$pickChange\"," +
                                "\"as\":\"pc\"," +
                                "\"in\":{" +
                                    "\"pick\":{\"$multiply\":[\"$$pc.value\",{\"$cond\":{" +
                                        "\"if\":{\"$eq\":[\"$$pc.type\",\"PICK\"]},\"then\":1,\"else\":0}}]}," +
                                    "\"change\":{\"$multiply\":[\"$$pc.value\",{\"$cond\":{" +
                                        "\"if\":{\"$eq\":[\"$$pc.type\",\"CHANGE\"]},\"then\":1,\"else\":0}}]}" +
                                "}" +
                        "}},[]]" +
                    "}," +
                    "\"customerCredit\":{\"$ifNull\":[" +
                        "{\"$map\":{" +
                            "\"input\":\"$customerCredit\"," +
                            "\"as\":\"cc\"," +
                            "\"in\":{" +
                                "\"dec\":{\"$multiply\":[\"$$cc.value\",{\"$cond\":{" +
                                    "\"if\":{\"$eq\":[\"$$cc.type\",\"DEC\"]},\"then\":1,\"else\":0}}]}," +
                                "\"add\":{\"$multiply\":[\"$$cc.value\",{\"$cond\":{" +
                                    "\"if\":{\"$eq\":[\"$$cc.type\",\"ADD\"]},\"then\":1,\"else\":0}}]}" +
                            "}" +
                        "}},[]]" +
                "}, " +
                "\"income\":{\"$ifNull\":[" +
                    "{\"$map\":{" +
                        "\"input\":{\"$ifNull\":[" +
                            "{\"$filter\":{" +
                                "\"input\":\"$income\"," +
                                "\"as\":\"inc\"," +
                                "\"cond\":{\"$and\":[" +
                                    "{\"$ne\":[\"$$inc.received_date\",null]}" +
                                "]}" +
                            "}},[]]}," +
                        "\"as\":\"inc\"," +
                        "\"in\":{\"total_value\":{\"$cond\":{" +
                            "\"if\":{\"$eq\":[\"$$inc.total_value\",null]}," +
                            "\"then\":0," +
                            "\"else\":\"$$inc.total_value\"" +
                        "}}}" +
                    "}}," +
                "[]]" +
            "},"+
            "\"devolution\":{\"$ifNull\":[" +
                "{\"$map\":{input:{\"$ifNull\":[" +
                    "{\"$filter\":{input:\"$devolution\",as:\"dev\",cond:{\"$and\":[" +
                        "{\"$eq\":[\"$$dev.deleted_at\",null]}" +
                    "]}}},[]]}," +
                "as:\"dev\",in:{" +
                    "\"total_value\":{$cond:{if:{$eq:[\"$$dev.total_value\",null]},then:0,else:\"$$dev.total_value\"}}" +
                "}}},[]]}," +
            "\"sales\":{\"$ifNull\":[" +
                "{\"$map\":{" +
                    "\"input\":{\"$ifNull\":[" +
                        "{\"$filter\":{" +
                            "\"input\":\"$sales\"," +
                            "\"as\":\"sale\"," +
                            "\"cond\":{\"$and\":[" +
                                "{\"$eq\":[\"$$sale.sale\",true]}," +
                                "{\"$eq\":[\"$$sale.deletedAt\",null]}" +
                            "]}" +
                        "}},[]]}," +
                    "\"as\":\"sale\"," +
                    "\"in\":{" +
                        "\"total_paid\":{\"$cond\":{" +
                            "\"if\":{\"$eq\":[\"$$sale.total_value\",null]}," +
                            "\"then\":0," +
                            "\"else\":\"$$sale.total_value\"" +
                        "}}," +
                        "\"discount\":{\"$cond\":{" +
                            "\"if\":{\"$eq\":[\"$$sale.discount\",null]}," +
                            "\"then\":0," +
                            "\"else\":\"$$sale.discount\"" +
                        "}}," +
                        "\"delivery_tax\":{\"$cond\":{" +
                            "\"if\":{\"$eq\":[\"$$sale.delivery_tax\",null]}," +
                            "\"then\":0," +
                            "\"else\":\"$$sale.delivery_tax\"" +
                        "}}," +
                        "\"tax_value\":{\"$cond\":{" +
                            "\"if\":{\"$eq\":[\"$$sale.tax_value\",null]}," +
                            "\"then\":0," +
                            "\"else\":\"$$sale.tax_value\"" +
                        "}}" +
                        "}}},[]]}" +
                    "}"
        )));

        // Sums each typed amount over its list; an empty list sums to 0.
        dbOperations.add(Aggregates.project(Document.parse(
                "{" +
                    "\"open_value\":1," +
                    "\"pick\":{\"$sum\":\"$pickChange.pick\"}," +
                    "\"change\":{\"$sum\":\"$pickChange.change\"}," +
                    "\"decCC\":{\"$sum\":\"$customerCredit.dec\"}," +
                    "\"addCC\":{\"$sum\":\"$customerCredit.add\"}," +
                    "\"dev\":{\"$sum\":\"$devolution.total_value\"}," +
                    "\"inc\":{\"$sum\":\"$income.total_value\"}," +
                    "\"discount\":{\"$sum\":\"$sales.discount\"}," +
                    "\"delivery_tax\":{\"$sum\":\"$sales.delivery_tax\"}," +
                    "\"tax_value\":{\"$sum\":\"$sales.tax_value\"}," +
                    "\"total_paid\":{\"$sum\":\"$sales.total_paid\"}" +
                "}"
        )));

        // billing is total_paid minus delivery and tax, plus discount, rounded to cents; e.g. 110
        // paid, 5 delivery, 5 tax and 10 discount give 110. Other totals are rounded the same way,
        // or null when their sum is 0. partial_operational_result reads the raw sums of the
        // previous stage, not the nulled fields, so zeros still add in: open_value + change +
        // addCC + delivery_tax + tax_value minus pick + decCC + discount. Incomes and devolutions
        // are reported but never enter it.
        dbOperations.add(Aggregates.project(Document.parse("{" +
                    "\"billing\":" +
                        "{\"$divide\":[" +
                            "{\"$trunc\":{\"$add\":[" +
                                "{\"$multiply\":[" +
                                    "{\"$add\":[" +
                                        "{\"$subtract\":[\"$total_paid\",{\"$add\":[\"$delivery_tax\",\"$tax_value\"]}]}," +
                                        "\"$discount\"" +
                                    "]}," +
                                "100]}," +
                            "0.00001]}}," +
                        "100]}," +
                    "\"open_value\":1," +
                    "\"pick\":{\"$cond\":{\"if\":{\"$eq\":[\"$pick\",0]},\"then\":null,\"else\":{\"$divide\":[{\"$trunc\":{\"$add\":[{\"$multiply\":[\"$pick\",100]},0.00001]}},100]}}}," +
                    "\"change\":{\"$cond\":{\"if\":{\"$eq\":[\"$change\",0]},\"then\":null,\"else\":{\"$divide\":[{\"$trunc\":{\"$add\":[{\"$multiply\":[\"$change\",100]},0.00001]}},100]}}}," +
                    "\"dec_customer_credit\":{\"$cond\":{\"if\":{\"$eq\":[\"$decCC\",0]},\"then\":null,\"else\":{\"$divide\":[{\"$trunc\":{\"$add\":[{\"$multiply\":[\"$decCC\",100]},0.00001]}},100]}}}," +
                    "\"add_customer_credit\":{\"$cond\":{\"if\":{\"$eq\":[\"$addCC\",0]},\"then\":null,\"else\":{\"$divide\":[{\"$trunc\":{\"$add\":[{\"$multiply\":[\"$addCC\",100]},0.00001]}},100]}}}," +
                    "\"income_received\":{\"$cond\":{\"if\":{\"$eq\":[\"$inc\",0]},\"then\":null,\"else\":{\"$divide\":[{\"$trunc\":{\"$add\":[{\"$multiply\":[\"$inc\",100]},0.00001]}},100]}}}," +
                    "\"sale_devolution\":{\"$cond\":{\"if\":{\"$eq\":[\"$dev\",0]},then:null,else:{\"$divide\":[{\"$trunc\":{\"$add\":[{\"$multiply\":[\"$dev\",100]},0.00001]}},100]}}}," +
                    "\"discount\":{\"$cond\":{\"if\":{\"$eq\":[\"$discount\",0]},\"then\":null,\"else\":{\"$divide\":[{\"$trunc\":{\"$add\":[{\"$multiply\":[\"$discount\",100]},0.00001]}},100]}}}," +
                    "\"delivery_tax\":{\"$cond\":{\"if\":{\"$eq\":[\"$delivery_tax\",0]},\"then\":null,\"else\":{\"$divide\":[{\"$trunc\":{\"$add\":[{\"$multiply\":[\"$delivery_tax\",100]},0.00001]}},100]}}}," +
                    "\"tax_value\":{\"$cond\":{\"if\":{\"$eq\":[\"$tax_value\",0]},\"then\":null,\"else\":{\"$divide\":[{\"$trunc\":{\"$add\":[{\"$multiply\":[\"$tax_value\",100]},0.00001]}},100]}}}," +
                    "\"partial_operational_result\":{" +
                        "\"$subtract\":[" +
                            "{\"$add\":[\"$open_value\",\"$change\",\"$addCC\",\"$delivery_tax\",\"$tax_value\"]}," +
                            "{\"$add\":[\"$pick\",\"$decCC\",\"$discount\"]}" +
                        "]}" +
                "}"
        )));
        // operational_result adds billing to the partial result; e.g. opening 100, change 20,
        // delivery 5, tax 5, pick 30 and discount 10 give 130 - 40 = 90, plus billing 110, making
        // 200. The other fields are listed so the $project keeps them.
        dbOperations.add(Aggregates.project(Document.parse("{" +
                    "\"open_value\":1," +
                    "\"pick\":1," +
                    "\"change\":1," +
                    "\"dec_customer_credit\":1," +
                    "\"add_customer_credit\":1," +
                    "\"income_received\":1," +
                    "\"sale_devolution\":1," +
                    "\"discount\":1," +
                    "\"delivery_tax\":1," +
                    "\"tax_value\":1," +
                    "\"billing\":1," +
                    "\"operational_result\":{\"$add\":[\"$partial_operational_result\",\"$billing\"]}" +
                "}"
        )));

        // Rounds operational_result to cents with a nudge that follows its sign, so negative
        // results round like positive ones.
        dbOperations.add(Aggregates.project(Document.parse("{" +
                        "\"open_value\":1," +
                        "\"pick\":1," +
                        "\"change\":1," +
                        "\"dec_customer_credit\":1," +
                        "\"add_customer_credit\":1," +
                        "\"income_received\":1," +
                        "\"sale_devolution\":1," +
                        "\"discount\":1," +
                        "\"delivery_tax\":1," +
                        "\"tax_value\":1," +
                        "\"billing\":1," +
                        "\"operational_result\":{\"$divide\":[" +
                            "{\"$trunc\":{\"$add\":[" +
                                "{\"$multiply\":[\"$operational_result\",100]}," +
                                "{\"$cond\":{\"if\":{\"$gte\":[\"$operational_result\",0]},\"then\":0.00001,\"else\":-0.00001}}" +
                            "]}}," +
                        "100]}" +
                        "}"
        )));

        // first() takes the single report document; null means no status had this unique_id.
        Document doc = collection.aggregate(dbOperations).first();
        if (doc == null) {
            return null;
        }
        return new PosReport().fromJson(doc.toJson());
    }

    // Closed statuses synced to the web more than five days ago whose pick changes and customer credits are all synced too
    public List<PosStatus> findClosedPosStatuses() {
        // The cutoff is five days before now, formatted by FormatUtils.formatDateTime;
        // close_datetime is compared with it as a string, so it must be stored in that same
        // sortable format.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -5);

        // Lifts the chosen status fields to the top level so each result parses as a PosStatus;
        // other status fields are left out.
        Document projection = new Document();
        projection.put("unique_id", "$posStatus.unique_id");
        projection.put("pos_id", "$posStatus.pos_id");
        projection.put("pickChange", "$posStatus.pickChange");
        projection.put("devolution", "$posStatus.devolution");
        projection.put("customerCredit", "$posStatus.customerCredit");

        List<PosStatus> result = new ArrayList<>();
        List<Bson> dbOperations = new ArrayList<>();
        dbOperations.add(Aggregates.unwind("$posStatus"));
        // Candidates must already have a web id and a close_datetime, and neither a pending close
        // nor a pending approval.
        dbOperations.add(Aggregates.match(
                Updates.combine(
                        Filters.ne("posStatus.posStatusIdWeb", null),
                        Filters.ne("posStatus.close_datetime", null),
                        Filters.lt("posStatus.close_datetime", FormatUtils.formatDateTime(calendar.getTime())),
                        Filters.ne("posStatus.close_pending", true),
                        Filters.ne("posStatus.approved_pending", true)
                )
        ));
        dbOperations.add(Aggregates.project(projection));

        try (MongoCursor<Document> docs = collection.aggregate(dbOperations).iterator()) {
            while (docs.hasNext()) {
                Document doc = docs.next();
                PosStatus entity = (PosStatus) new PosStatus().fromJson(doc.toJson());
                // A status stays a candidate unless some embedded entry still lacks its web id; a
                // status with no pick changes and no credits qualifies.
                boolean expired = true;

                // One pick change without pickChangeIdWeb is enough to keep the status.
                for (Attribute pickChange : entity.getPickChanges()) {
                    if (FormatUtils.isEmptyText(pickChange.getPickChangeIdWeb())) {
                        expired = false;
                        break;
                    }
                }

                // The same rule applies to customer credits through customerCreditIdWeb;
                // devolutions are loaded but not checked.
                for (CustomerCredit customerCredit : entity.getCustomerCredits()) {
                    if (FormatUtils.isEmptyText(customerCredit.getCustomerCreditIdWeb())) {
                        expired = false;
                        break;
                    }
                }

                if (expired) {
                    result.add(entity);
                }
            }
        }

        return result;
    }

    /**
     * Deletes each expired status in two steps: first its sales through SaleDao.cleanupSale, then
     * the status element itself. A status whose sale cleanup returns false stays in place and is
     * found again on the next run.
     */
    public void removeExpiredPosStatuses() {
        SaleDao saleDao = new SaleDao();

        for (PosStatus posStatus : findClosedPosStatuses()) {
            // Pulls only the element with this unique_id from its point of sale, leaving other
            // statuses intact.
            if (saleDao.cleanupSale(posStatus.getKey())) {
                collection.updateOne(
                        this.byId(posStatus.getPointOfSaleId()),
                        Updates.pull("posStatus", Filters.eq("unique_id", posStatus.getKey()))
                );
            }
        }
    }

    /**
     * Soft-deletes every document whose pointOfSaleId is not in the list by stamping deletedAt
     * with the current time in millisecond format; nothing is removed, and the notDeleted filters
     * then exclude these documents. An empty list stamps every document.
     */
    public void deletePointOfSalesExcept(List<String> pointOfSaleIds) {

        collection.updateMany(
                Filters.nin("pointOfSaleId", pointOfSaleIds),
                Updates.set("deletedAt", FormatUtils.formatDateTimeMillis(new Date()))
        );
    }
}
