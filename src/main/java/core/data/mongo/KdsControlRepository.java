/*
 * Keeps one control document per KDS station in kdsControl, each holding a kds_status array of
 * status entries. saveControl upserts the station fields but leaves the array alone once the
 * document exists. addKdsStatus and updateKdsStatus append or replace single entries, and the
 * finders unwind the array so each entry can be matched and returned on its own. Paged search
 * lists active, non-deleted stations showing only their latest status.
 */
package core.data.mongo;

import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import core.kds.model.PageRequest;
import core.kds.model.UnitFilter;
import core.model.JsonModel;
import core.order2.KdsStation;
import core.order2.KdsStatusEntry;

import static com.mongodb.client.model.Aggregates.project;
import static com.mongodb.client.model.Aggregates.unwind;
import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.ne;
import static com.mongodb.client.model.Filters.not;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.push;
import static com.mongodb.client.model.Updates.set;

public class KdsControlRepository extends TypedDao<KdsStation> implements Repository<KdsStation, UnitFilter> {

    public KdsControlRepository() {
        super("kdsControl");
    }

    public void saveControl(KdsStation kdsStation) {
        final Document d = Document.parse(kdsStation.toJson4());

        // The station key becomes _id unless the JSON already carries one.
        d.putIfAbsent("_id", kdsStation.getKey());
        // kds_status is taken out of $set so later saves never overwrite statuses pushed by
        // addKdsStatus; it is written only through $setOnInsert, when the document is first
        // created.
        d.remove("kds_status");

        collection.updateOne(controlIdFilter(kdsStation.getKey()),
                combine(
                        new Document("$set", d),
                        new Document("$setOnInsert", new Document("kds_status", kdsStation.getKdsStatus()))
                ),

                new UpdateOptions().upsert(true));
    }

    @Override
    public List<KdsStation> search(PageRequest<UnitFilter> request) {
        return search(request, "created_at");
    }

    @Override
    public Bson toFilter(UnitFilter filter) {
        return activeFilter();
    }

    /**
     * Matches with the query filter, then projects the KdsStation field set with kds_status cut by
     * $slice -1 to its last element, so each listed station carries only its latest status; an
     * empty array stays empty.
     */
    @Override
    public List<Bson> buildPipeline(UnitFilter filter, Bson quertFilter) {
        List<Bson> pipeline = new ArrayList<>();

        pipeline.add(Aggregates.match(quertFilter));

        //last state kds_status : { $slice: [ "$kds_status", -1 ] }

        final Document d = Document.parse(new KdsStation().toJsonObject().toString());
        d.put("kds_status", new Document("$slice", Arrays.asList("$kds_status", -1)));

        Bson project = project(d);

        pipeline.add(project);

        return pipeline;
    }

    /**
     * Pushes only when the station has no entry with this unique_id yet, so repeated adds of one
     * entry leave a single copy; if the station document is missing, nothing is written.
     */
    public void addKdsStatus(KdsStatusEntry entry) {
        collection.updateOne(combine(
                        controlIdFilter(entry.getKdsId()),
                        not(uniqueIdFilter(entry.getKey()))
                ), push("kds_status", Document.parse(entry.toJson()))
        );
    }

    /**
     * The positional $ replaces the array element matched by unique_id with the entry's JSON; when
     * nothing matches, nothing changes.
     */
    public void updateKdsStatus(KdsStatusEntry entry) {
        collection.updateOne(combine(
                controlIdFilter(entry.getKdsId()),
                uniqueIdFilter(entry.getKey())
        ), set("kds_status.$", Document.parse(entry.toJson())));
    }

    public KdsStatusEntry findStatusByUniqueId(String uniqueId) {
        final List<Bson> pipeline = statusPipeline(uniqueIdFilter(uniqueId));

        final Document result = (Document) collection.aggregate(pipeline).first();
        if (result == null) return null;

        return (KdsStatusEntry) new KdsStatusEntry().fromJson2(result.toJson());
    }

    /**
     * Returns the first unwound entry of that station with closed_at set, in array order, or null.
     */
    public KdsStatusEntry findClosedByControlId(String controlId) {

        final Document result = (Document) collection.aggregate(statusPipeline(combine(
                controlIdFilter(controlId),
                closedFilter()))).first();

        if (result == null) return null;

        return (KdsStatusEntry) new KdsStatusEntry().fromJson2(result.toJson());
    }

    /**
     * Searches across all stations for an entry with that app_key and no closed_at; the first such
     * entry is returned.
     */
    public KdsStatusEntry findOpenByAppKey(String appKey) {
        final List<Bson> pipeline = statusPipeline(
                combine(
                        appKeyFilter(appKey),
                        openFilter()
                )
        );

        final Document result = (Document) collection.aggregate(pipeline).first();

        if (result == null) return null;

        return (KdsStatusEntry) new KdsStatusEntry().fromJson2(result.toJson());
    }

    public boolean hasActive() {
        return collection.find(activeFilter()).limit(1).iterator().hasNext();
    }

    /**
     * Routes the generic upsert through saveControl so the status array is kept the same way.
     */
    @Override
    public void upsert2(KdsStation jsonModel) {
        saveControl( (KdsStation) jsonModel);
    }

    private Bson activeFilter() {
        return and(eq("active", true), eq("deleted_at", null));
    }

    private Bson controlIdFilter(String controlId) {
        return eq("_id", controlId);
    }

    /**
     * On stored documents this matches when at least one status entry has closed_at null or
     * absent; after unwind it tests the single entry.
     */
    private Bson openFilter() {
        return eq("kds_status.closed_at", null);
    }

    private Bson closedFilter() {
        return ne("kds_status.closed_at", null);
    }

    private Bson uniqueIdFilter(String uniqueId) {
        return eq("kds_status.unique_id", uniqueId);
    }

    private Bson appKeyFilter(String appKey) {
        return eq("kds_status.app_key", appKey);
    }

    private Bson userIdFilter(String userId) {
        return eq("kds_status.user_id", userId);
    }

    /**
     * Unwinds kds_status so each entry becomes its own document, then matches on the entry's
     * fields and projects the KdsStatusEntry fields so the result maps straight into that type.
     */
    private List<Bson> statusPipeline(Bson match) {
        List<Bson> pipeline = new ArrayList<>();

        pipeline.add(unwind("$kds_status"));

        pipeline.add(Aggregates.match(match));

        final KdsStatusEntry entry = new KdsStatusEntry();
        Bson project = project(Document.parse(entry.toJsonObject().toString()));
        pipeline.add(project);

        return pipeline;
    }

    /**
     * The argument is compared with the station _id; true when that station has any entry still
     * open.
     */
    public boolean isOpen(String uniqueId) {
        return collection.find(combine(controlIdFilter(uniqueId), openFilter())).limit(1).iterator().hasNext();
    }

    public boolean hasOpenForUser(String userId) {
        final List<Bson> pipeline = statusPipeline(
                Filters.and(userIdFilter(userId), openFilter())
                );

        return collection.aggregate(pipeline).iterator().hasNext();
    }

    /**
     * True when any station holds an entry with this unique_id.
     */
    public boolean hasStatusUniqueId(String uniqueId) {
        return collection.find(uniqueIdFilter(uniqueId)).limit(1).iterator().hasNext();
    }
}
