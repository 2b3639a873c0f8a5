/*
 * Base for the Mongo data-access classes. It resolves the named collection once at construction
 * and offers empty lifecycle hooks for subclasses to override. It also renders filters to JSON for
 * logging and deletes matching documents one at a time, sparing those the job repository still
 * knows.
 */
package core.data.mongo;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import core.maintenance.DatabaseConnection;

public class BaseDao {
  private static final Logger LOG = LoggerFactory.getLogger("base-dao");
  private final String collectionName;
  protected MongoCollection<Document> collection;

  public BaseDao(String collectionName) {
    this.collectionName = collectionName;
    this.collection = new DatabaseConnection().getCollection2(collectionName);
  }

  public MongoCollection<Document> getCollection() {
    return collection;
  }

  public void onInit() {
  }

  public void onReset() {
  }

  public void onShutdown() {
  }

  public String toJsonString(Bson filter) {
    return filter.toBsonDocument(BsonDocument.class, MongoClient.getDefaultCodecRegistry()).toJson();
  }

  protected void deleteMatching(Bson filter) {
    var json = toJsonString(filter);
    LOG.info("db.{}.deleteMany({})", collectionName, json);

    // Ids are pulled in batches of 100 with only _id projected. Each document is then deleted on
    // its own, and only when JobRepository reports no command with that id. The _id must be a
    // string, since getString fails on any other type.
    int limit = 100;
    var jobRepository = new JobRepository();
    try (MongoCursor<Document> cursor =
             collection.find(filter)
                 .projection(Projections.include("_id"))
                 .batchSize(limit)
                 .iterator()
    ) {
      while (cursor.hasNext()) {

        final var document = cursor.next();
        String id = document.getString("_id");

        if (!jobRepository.existsByCommand(id)) {
          collection.deleteOne(Filters.eq("_id", id));

          LOG.info("Removendo [{}] com id '{}'", collectionName, id);
        }
      }
    }
  }

}
