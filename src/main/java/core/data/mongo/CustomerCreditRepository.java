/*
 * Keeps customer credits in two places: standalone documents in externalCustomerCredit, and
 * entries nested in the customerCredit arrays of posStatus elements in the point-of-sale
 * collection. Each write picks the place by whether a PosStatus is given; null means standalone.
 * exists checks the nested place first, then the standalone one, and deleteOld purges old
 * standalone credits that are linked to a sale.
 */
package core.data.mongo;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.system.FormatUtils;
import core.data.model.customer.CustomerCredit;
import core.data.model.pos.PosStatus;
import org.bson.Document;
import org.bson.conversions.Bson;

public class CustomerCreditRepository extends BaseDao {

    /**
     * Supplies the point-of-sale collection and its filter helpers for credits nested in
     * point-of-sale documents.
     */
    private final PointOfSaleRepository creditStore = new PointOfSaleRepository();

    public CustomerCreditRepository() {
        super("externalCustomerCredit");
    }

    // root: this repository's own collection; otherwise the point-of-sale collection
    public MongoCollection<Document> collection(boolean root) {
        if (root) {
            return super.getCollection();
        }
        return creditStore.getCollection();
    }

    private void saveLocal(CustomerCredit credit) {
        collection(true).updateOne(
                idFilter(credit.getKey()),
                new Document("$set", Document.parse(credit.toJson4())),
                new UpdateOptions().upsert(true)
        );
    }

    public void save(PosStatus status, CustomerCredit credit) {
        if (status == null) {
            saveLocal(credit);
            return;
        }

        if (status.getCustomerCredits() == null)
           creditStore.clearCustomerCredit(status);

        // The $ refers to the posStatus element matched by the filter. The not condition skips the
        // push when any credit in the document already has this key, so a repeated save adds no
        // duplicate.
        collection(false).updateOne(
                Updates.combine(creditStore.byId(status.getId()), creditStore.byPosStatusUniqueId(credit.getPosStatusUniqueId()),
                        Filters.not(creditUniqueFilter(credit.getKey()))),
                Updates.push("posStatus.$.customerCredit", Document.parse(credit.toJson4()))
        );
    }

    private Bson creditUniqueFilter(String key) {
        return Filters.eq("posStatus.customerCredit.unique_id", key);
    }

    private Bson idFilter(String id) {
        return Filters.eq("_id", id);
    }

    private Bson createdBefore(String cutoff) {
        return Filters.lt("createdAt", cutoff);
    }

    /**
     * Unwinds posStatus and then each customerCredit so every nested credit becomes its own row.
     * It then filters those rows and projects them with the field set of an empty CustomerCredit's
     * JSON.
     */
    private List<Bson> buildPipeline(Bson filter) {
        List<Bson> updates = new ArrayList<>();
        updates.add(Aggregates.unwind("$posStatus"));
        updates.add(Aggregates.unwind("$posStatus.customerCredit"));
        updates.add(Aggregates.match(filter));
        updates.add(
                Aggregates.project(Document.parse(new CustomerCredit().toJsonObject().toString()))
        );
        return updates;
    }

    public boolean exists(String key) {
        return existsInPos(key) || existsInRoot(key);
    }

    private boolean existsInPos(String key) {
        return collection(false).aggregate(buildPipeline(creditUniqueFilter(key))).iterator().hasNext();
    }

    private boolean existsInRoot(String key) {
        return collection(true).find(Updates.combine(idFilter(key))).limit(1).iterator().hasNext();
    }

    public void saveCustomerCreditId(PosStatus status, CustomerCredit credit) {
        if (status == null) {
            setCreditWebId(credit.getKey(), credit.getWebId());
            return;
        }

        Integer index = null;

        // Finds the credit's position in the in-memory list. The update below is correct only
        // while that list's order matches the stored array, and a credit absent from the list
        // leaves the store unchanged.
        for (int i = 0; i < status.getCustomerCredits().size(); i++) {
            if (status.getCustomerCredits().get(i).getKey().equals(credit.getKey())) {
                index = i;
                break;
            }
        }

        if (index == null) {
            return;
        }

        // index addresses the credit inside the matched posStatus entry
        collection(false).updateOne(
                Updates.combine(creditStore.byId(status.getId()), creditStore.byPosStatusUniqueId(credit.getPosStatusUniqueId())),
                Updates.set("posStatus.$.customerCredit." + index + ".customerCreditIdWeb", credit.getWebId())
        );
    }

    private void setCreditWebId(String key, String webId) {
        collection(true).updateOne(idFilter(key), Updates.set("customerCreditIdWeb", webId));
    }

    public void deleteOld() {
        // Deletes standalone credits that have a saleIdWeb and were created more than ten days
        // ago. For example, when run at noon on the 20th, the cutoff is noon on the 10th.
        // createdAt is compared as formatted text.
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.DATE, -10);

        String cutoff = FormatUtils.formatDateTimeMillis(limit.getTime());
        collection(true).deleteMany(
                Updates.combine(
                        Filters.ne("saleIdWeb", null),
                        createdBefore(cutoff)
                )
        );
    }

}
