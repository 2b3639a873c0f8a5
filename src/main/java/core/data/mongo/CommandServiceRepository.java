/*
 * Stores Period documents in commandServices keyed by integer id. It answers whether any
 * non-deleted period covers an order, reading the order code as a number.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import org.bson.Document;
import org.bson.conversions.Bson;

import core.order.Order;
import core.order.Period;

public class CommandServiceRepository extends BaseDao {

    private static final String COLLECTION_NAME = "commandServices";

    public CommandServiceRepository() {
        super(COLLECTION_NAME);
    }

    public void save(Period inviteConfig) {
        Document dc = Document.parse(inviteConfig.toJson4());
        dc.putIfAbsent("_id", inviteConfig.getId());

        collection.updateOne(
                idFilter(inviteConfig.getId()),
                new Document("$set", dc),
                new UpdateOptions().upsert(true)
        );
    }

    private Bson idFilter(Integer id) {
        return Filters.eq("_id", id);
    }

    private Bson notDeleted() {
        return Filters.eq("deleted_at", null);
    }


    public long countActive() {
        return collection.countDocuments(notDeleted());
    }

    public boolean isActiveAt(Order o) {
        try {
            // The code must fall between start and end, both inclusive. For example, code 1700
            // matches a period with start 1000 and end 2000. A null or non-numeric code throws
            // NumberFormatException and is answered as false.
            long date = Long.parseLong(o.getCode());
            return collection.find(Updates.combine(
                    notDeleted(),
                    Filters.gte("end", date),
                    Filters.lte("start", date))
            ).limit(1).iterator().hasNext();
        }catch (NumberFormatException ex){
            return false;
        }
    }
}
