/*
 * Stores applications in the "apps" collection. It offers a load-or-create lookup by numeric id
 * and a paged search. The search query always excludes soft-deleted documents and is narrowed by
 * the id and type lists of the filter.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.util.List;

import org.bson.conversions.Bson;

import core.application.Application;
import core.kds.model.AppFilter;
import core.kds.model.PageRequest;

public class AppDao extends TypedDao<Application> implements Repository<Application, AppFilter> {

  public AppDao() {
    super("apps");
  }

  /**
   * Returns a fresh, unsaved Application when appId is null or no document has that id, so callers
   * never get null. The id is looked up in its string form.
   */
  public Application findOrNew(Integer appId) {
    Application application = null;
    if (appId != null) {
      application = findById(appId.toString());
    }

    if (application == null) {
      application = new Application();
    }
    return application;
  }

  private Bson notDeletedFilter() {
    return Filters.eq("deleted_at", null);
  }

  @Override
  public List<Application> search(PageRequest<AppFilter> pageRequest) {
    return search(pageRequest, "created_at");
  }

  @Override
  public Bson toFilter(final AppFilter param) {
    Bson query = notDeletedFilter();

    if (!param.getAppIds().isEmpty()) {
      query =
          Updates.combine(query, Filters.in("app_id", param.getAppIds()));
    }

    if (!param.getAppTypes().isEmpty()) {
      query =
          Updates.combine(query, Filters.in("app_type", param.getAppTypes()));
    }

    return query;
  }

}
