/*
 * Keeps billing settings in "balanceConfig". save upserts by the settings id with $set, so fields
 * it does not mention survive. findConfig reads back whichever document comes first, or null when
 * the collection is empty.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;

import org.bson.Document;
import org.bson.conversions.Bson;

import core.model2.BillingSettings;

public class BalanceConfigDao extends BaseDao {

  private static final String BALANCE_CONFIG_NAME = "balanceConfig";

  public BalanceConfigDao() {
    super(BALANCE_CONFIG_NAME);
  }

  public void save(BillingSettings config) {
    Document document = Document.parse(config.toJson4());

    collection.updateOne(
            idFilter(config.getId()),
            new Document("$set", document),
            new UpdateOptions().upsert(true));
  }

  private Bson idFilter(String id) {
    return Filters.eq("_id", id);
  }

  public BillingSettings findConfig() {
    final Document document = collection.find().first();
    if (document == null) {
      return null;
    }
    return new BillingSettings().fromJson2(document.toJson());
  }


}
