/*
 * Manages devolution entries nested inside the posStatus elements of pointOfSales documents.
 * PointOfSaleRepository supplies the filters that pick the document and the posStatus element.
 * Adding pushes into the matched element's devolution array unless that unique_id is already
 * present. Reads unwind both arrays so each devolution is matched and returned as its own record,
 * including paged search ordered by updated_at.
 */
package core.data.mongo;

import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import core.invoice.model.Devolution;
import core.kds.model.PageRequest;
import core.kds.model.PosStatusFilter;
import core.data.model.pos.PosStatus;

import static com.mongodb.client.model.Aggregates.project;
import static com.mongodb.client.model.Aggregates.unwind;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.not;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.push;

public class PointOfSalesDevolutionRepository extends TypedDao<Devolution> implements Repository<Devolution, PosStatusFilter> {
    private final PointOfSaleRepository pointOfSaleRepository;

    public PointOfSalesDevolutionRepository() {
        super("pointOfSales");
        pointOfSaleRepository = new PointOfSaleRepository();
    }

    public PointOfSaleRepository getPointOfSaleRepository() {
        return pointOfSaleRepository;
    }

    public void addDevolution(PosStatus posStatus, Devolution devolution) {
        // When the given posStatus has no devolution list, clearDevolution is called on it before
        // the push.
        if (posStatus.getDevolution() == null) pointOfSaleRepository.clearDevolution(posStatus);

        // The three conditions pick the document and the posStatus element, and skip the update
        // when a devolution with this unique_id already exists anywhere in the document. The
        // positional $ in the push targets the posStatus element matched by the filter.
        collection.updateOne(Updates.combine(
                pointOfSaleRepository.byId(posStatus.getId()),
                pointOfSaleRepository.byPosStatusUniqueId(devolution.getPosStatusUniqueId()),
                not(devolutionFilter(devolution.getKey()))
        ), push("posStatus.$.devolution", Document.parse(devolution.toJson4())));
    }

    private Bson devolutionFilter(String uniqueId) {
        return eq("posStatus.devolution.unique_id", uniqueId);
    }

    /**
     * Unwinds posStatus and then its devolution array, so each output document holds one posStatus
     * with one devolution, then matches and projects the Devolution fields.
     */
    private List<Bson> devolutionPipeline(Bson match) {
        List<Bson> pipeline = new ArrayList<>();

        pipeline.add(unwind("$posStatus"));

        pipeline.add(unwind("$posStatus.devolution"));

        pipeline.add(Aggregates.match(match));

        final Devolution devolution = new Devolution();
        Bson project = project(Document.parse(devolution.toJsonObject().toString()));
        pipeline.add(project);

        return pipeline;
    }

    public Devolution findByUniqueId(String uniqueId) {
        final List<Bson> pipeline = devolutionPipeline(devolutionFilter(uniqueId));

        final Document document = collection.aggregate(pipeline).first();
        if (document == null) return null;

        return (Devolution) new Devolution().fromJson2(document.toJson());
    }

    /**
     * Checks the stored arrays without unwinding; true when any posStatus of any document holds a
     * devolution with this unique_id.
     */
    public boolean existsByUniqueId(String uniqueId) {
        return collection.find(devolutionFilter(uniqueId)).limit(1).iterator().hasNext();
    }

    private Bson notDeleted() {
        return eq("posStatus.devolution.deleted_at", null);
    }

    @Override
    public List<Devolution> search(PageRequest<PosStatusFilter> request) {
        return search(request, "updated_at");
    }

    @Override
    public Bson toFilter(PosStatusFilter filter) {
        // Deleted devolutions are always excluded; a null filter or an empty posStatus id leaves
        // that as the only condition.
        Bson f = notDeleted();

        if (filter == null) return f;

        if (filter.getPosStatusId() != null && !filter.getPosStatusId().isEmpty()) {
            f = combine(f, eq("posStatus.unique_id", filter.getPosStatusId()));
        }

        return f;
    }

    /**
     * Builds the same unwind, match and project stages as devolutionPipeline, with the search
     * filter as the match.
     */
    @Override
    public List<Bson> buildPipeline(PosStatusFilter filter, Bson filters) {
        List<Bson> pipeline = new ArrayList<>();

        pipeline.add(unwind("$posStatus"));

        pipeline.add(unwind("$posStatus.devolution"));

        pipeline.add(Aggregates.match(filters));

        final Devolution devolution = new Devolution();
        Bson project = project(Document.parse(devolution.toJsonObject().toString()));
        pipeline.add(project);

        return pipeline;
    }
}
