/*
 * Returns a page of categories matching a paging filter from the request body, each category
 * serialized with toJson4. A malformed body gives 400 "broken content"; a parsed but invalid
 * filter gives 400 "invalid category filter".
 */
package core.api.controller;

import org.json.JSONObject;

import core.connection.Connection;
import core.model.JsonModel;
import core.invoice.model.Category;
import core.kds.model.BareFilter;
import core.kds.model.PageRequest;
import core.data.mongo.CategoryDao;
import core.messaging.Response;

public class CategoryFilterHandler implements RestResource {
  private CategoryDao categoryRepository;

  public CategoryFilterHandler() {
    this.categoryRepository = new CategoryDao();
  }

  @Override
  public Response index(Connection connection, JSONObject data) {
    PageRequest pageRequest = new PageRequest<>(BareFilter.class);
    try {
      pageRequest = pageRequest.parseOrThrow(data.toString());
      if (!pageRequest.isValid()) return new Response(400, "invalid category filter");
    } catch (Exception e) {
      e.printStackTrace();
      return new Response(400, "broken content");
    }
    // pageRequest is a raw PageRequest, so the serializer is cast explicitly to
    // PageSerializer<Category>.
    return new Response(200, pageRequest.toPageJson(this.categoryRepository, (PageRequest.PageSerializer<Category>) JsonModel::toJson4));
  }
}
