/*
 * Persists a cash-closing settings document in closingConfig: save upserts it by its id, and
 * findConfig reads one back.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;

import org.bson.Document;
import org.bson.conversions.Bson;

import core.model2.CashClosingSettings;

public class ClosingConfigRepository extends BaseDao {

    private static final String COLLECTION_NAME = "closingConfig";

    public ClosingConfigRepository() {
        super(COLLECTION_NAME);
    }

    public void save(CashClosingSettings config) {
        collection.updateOne(
                idFilter(config.getId()),
                new Document("$set", Document.parse(config.format())),
                new UpdateOptions().upsert(true)
        );
    }

    private Bson idFilter(String configKey) {
        return Filters.eq("_id", configKey);
    }

    public CashClosingSettings findConfig() {
        // There is no filter, so this returns whichever document the collection yields first, or
        // null when the collection is empty. The collection is expected to hold a single settings
        // document.
        Document doc = collection.find().first();

        if (doc == null) {
            return null;
        }

        return (CashClosingSettings) new CashClosingSettings().fromJson2(doc.toJson());
    }

}
