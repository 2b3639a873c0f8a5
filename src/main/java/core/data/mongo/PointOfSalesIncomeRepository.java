/*
 * Stores billing entries as income inside the posStatus array of point-of-sale documents in the
 * "pointOfSales" collection. It adds, removes and re-ids entries through positional updates, and
 * checks for an entry through an aggregation. A PointOfSaleRepository supplies the filters for the
 * document and its status.
 */
package core.data.mongo;

import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import core.data.model.pos.BillingEntry;
import core.data.model.pos.PosStatus;

import static com.mongodb.client.model.Aggregates.project;
import static com.mongodb.client.model.Aggregates.unwind;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.not;
import static com.mongodb.client.model.Updates.pull;
import static com.mongodb.client.model.Updates.push;
import static com.mongodb.client.model.Updates.set;

public class PointOfSalesIncomeRepository extends BaseDao {
    private final PointOfSaleRepository pointOfSaleRepository;

    public PointOfSalesIncomeRepository() {
        super("pointOfSales");
        pointOfSaleRepository = new PointOfSaleRepository();
    }

    public void addIncome(PosStatus posStatus, BillingEntry income) {
        // When the status holds no income list, clearIncome on the PointOfSaleRepository runs
        // before the push.
        if (posStatus.getIncome() == null) pointOfSaleRepository.clearIncome(posStatus);

        collection.updateOne(Updates.combine(
                pointOfSaleRepository.byId(posStatus.getId()),
                pointOfSaleRepository.byPosStatusUniqueId(income.getPosStatusUniqueId()),
                not(incomeFilter(income.getKey()))
        ), push("posStatus.$.income", Document.parse(income.toJson(false))));
    }

    /**
     * The status is selected by the status's own key, and the entry is pulled by matching
     * unique_id to the income key.
     */
    public void removeIncome(PosStatus posStatus, BillingEntry income) {
        collection.updateOne(Updates.combine(
                pointOfSaleRepository.byId(posStatus.getId()),
                pointOfSaleRepository.byPosStatusUniqueId(posStatus.getKey())
        ), pull("posStatus.$.income", eq("unique_id", income.getKey())));
    }

    private Bson incomeFilter(String uniqueId) {
        return eq("posStatus.income.unique_id", uniqueId);
    }

    private List<Bson> incomePipeline(Bson match) {
        List<Bson> pipeline = new ArrayList<>();

        // Unwinding posStatus and then its income arrays yields one result per income entry, so
        // the match tests each entry on its own.
        pipeline.add(unwind("$posStatus"));

        pipeline.add(unwind("$posStatus.income"));

        pipeline.add(Aggregates.match(match));

        final BillingEntry income = new BillingEntry();
        // The projection's fields come from the JSON of a blank BillingEntry.
        Bson project = project(Document.parse(income.toJsonObject().toString()));
        pipeline.add(project);

        return pipeline;
    }

    public boolean hasIncome(String posStatusUniqueId) {
        // Only whether a first result exists is checked, so one matching entry makes this true.
        return collection.aggregate(incomePipeline(incomeFilter(posStatusUniqueId))).iterator().hasNext();
    }

    public void updateIncomeId(PosStatus posStatus, BillingEntry income) {
        Integer index = null;
        // Every listed entry's key is dereferenced, so each one needs a non-null key.
        for (int i = 0; i < posStatus.getIncome().size(); i++) {
            final BillingEntry billingEntry = posStatus.getIncome().get(i);
            if (billingEntry.getKey().equals(income.getKey())) {
                index = i;
                break;
            }
        }

        // A key not found in the in-memory list ends the call without any write.
        if (index == null) return;

        // The index found in memory is used directly in the stored path, so the in-memory order
        // must match the stored array. For example, a match at position 2 writes to
        // "posStatus.$.income.2.id".
        collection.updateOne(Updates.combine(
                pointOfSaleRepository.byId(posStatus.getId()),
                pointOfSaleRepository.byPosStatusUniqueId(income.getPosStatusUniqueId())
        ), set("posStatus.$.income."+index+".id", income.getId()));
    }
}
