/*
 * Gives access to turnstiles in "turnstiles", always skipping soft-deleted ones. findFirst returns
 * the first such document or null, and findAll2 lists them all. The paged search uses the same
 * condition whatever its filter holds.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import core.kds.model.PageRequest;
import core.kds.model.SettingsFilter;
import core.model2.Turnstile;

public class TurnstileDao extends TypedDao<Turnstile> implements Repository<Turnstile, SettingsFilter> {

  public TurnstileDao() {
    super("turnstiles");
  }

  protected Bson notDeletedFilter() {
    return Filters.eq("deleted_at", null);
  }

  public Turnstile findFirst() {
    final Document document = collection.find(notDeletedFilter()).first();
    if (document == null) {
      return null;
    }
    return new Turnstile().fromJson2(document.toJson());
  }

  public List<Turnstile> findAll2() {
    return findByFilter(notDeletedFilter());
  }

  @Override
  public List<Turnstile> search(PageRequest<SettingsFilter> pageRequest) {
    return search(pageRequest, "created_at");
  }

  @Override
  public Bson toFilter(final SettingsFilter param) {
    return notDeletedFilter();
  }
}
