/*
 * Reads turnstile cards from "turnstileCards" by id, or by reference and manufacturer, and removes
 * all cards of one manufacturer.
 */
package core.data.mongo;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.or;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import app.system.FormatUtils;
import core.model2.Turnstile;
import core.model2.TurnstileCard;

public class TurnstileCardDao extends TypedDao<TurnstileCard> {
  public TurnstileCardDao() {
    super("turnstileCards");
  }

  public TurnstileCard findById(String id) {
    return findByIdOrNull(id);
  }

  public List<TurnstileCard> listByReference(String reference, String manufacturer) {
    List<TurnstileCard> results = new ArrayList<>();

    // A card matches when its "refences" array holds the reference as given or in normalized form,
    // it has the same manufacturer, and it is not deleted.
    FindIterable<Document> cursor = getCollection().find(
        and(
            or(
                in("refences", reference),
                in("refences", FormatUtils.normalizeKey(reference))
            ),
            Filters.eq("manufacturer", manufacturer),
            Filters.eq("deleted_at", null)
        )
    );

    try (MongoCursor<Document> iterator = cursor.iterator()) {
      while (iterator.hasNext()) {
        Document document = iterator.next();
        results.add(
            (TurnstileCard) createEntity().fromJson2(document.toJson())
        );
      }
    } catch (Exception ex) {
      // Any failure while reading is printed and the cards collected so far are returned, so the
      // caller cannot tell a partial list from a full one.
      ex.printStackTrace();
    }
    return results;
  }

  public TurnstileCard findOneByReference(String reference, String manufacturer) {
    var list = listByReference(reference, manufacturer);
    // Zero or several matches both yield null, so only an unambiguous reference resolves.
    return list.size() == 1 ? list.get(0) : null;
  }

  public void deleteByTurnstile(Turnstile turnstile) {
    // Matches on manufacturer alone, so soft-deleted cards are removed too.
    getCollection().
        deleteMany(Filters.eq("manufacturer", turnstile.getManufacturer()));
  }
}
