/*
 * Stores print settings in the "printConfig" collection. save upserts one document keyed by the
 * settings id, and load reads back the first document found, or returns null when the collection
 * is empty.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;

import org.bson.Document;
import org.bson.conversions.Bson;

import core.model2.PrintSettings;

public class PrintConfigDao extends BaseDao {

    private static final String collectionName2 = "printConfig";

    public PrintConfigDao() {
        super(collectionName2);
    }

    /**
     * Only the fields present in the serialized settings are $set, so stored fields missing from
     * the JSON stay in the document.
     */
    public void save(PrintSettings printSettings) {
        collection.updateOne(
                byId(printSettings.getId()),
                new Document("$set", Document.parse(printSettings.toJson4())),
                new UpdateOptions().upsert(true)
        );
    }

    private Bson byId(String id) {
        return Filters.eq("_id", id);
    }

    public PrintSettings load() {
        final Document document = collection.find().first();
        if (document == null) {
            return null;
        }
        return (PrintSettings) new PrintSettings().fromJson2(document.toJson());
    }
}
