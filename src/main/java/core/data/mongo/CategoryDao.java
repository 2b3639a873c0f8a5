/*
 * Persists categories in "categories" by string id and hides soft-deleted ones. Both findById and
 * the paged search require a null deleted_at, and the search takes no other criteria from its
 * filter.
 */
package core.data.mongo;

import static com.mongodb.client.model.Updates.combine;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import core.invoice.model.Category;
import core.kds.model.BareFilter;
import core.kds.model.PageRequest;

public class CategoryDao extends BaseDao implements Repository<Category, BareFilter> {

  private static final String CATEGORY_NAME = "categories";

  public CategoryDao() {
    super(CATEGORY_NAME);
  }

  public void save(Category category) {
    // _id is added only if the parsed JSON lacks it. The $set upsert creates the category when it
    // is missing and leaves fields it does not mention untouched.
    Document document = Document.parse(category.toJson4());
    document.putIfAbsent("_id", category.getId());
    getCollection().updateOne(idFilter(category.getId()), new Document("$set", document),
        new UpdateOptions().upsert(true));
  }

  private Bson idFilter(String id) {
    return Filters.eq("_id", id);
  }

  private Bson notDeletedFilter() {
    return Filters.eq("deleted_at", null);
  }

  public Category findById(String id) {
    Bson query = combine(
        idFilter(id),
        notDeletedFilter()
    );
    final Document document = collection.find(query).first();
    if (document == null) {
      return null;
    }
    return new Category().fromJson2(document.toJson());
  }

  @Override
  public Bson toFilter(BareFilter param) {
    return notDeletedFilter();
  }

  @Override
  public List<Category> search(PageRequest<BareFilter> pageRequest) {
    // Delegates to the shared paged search, passing "name_order" as its field argument.
    return search(pageRequest, "name_order");
  }
}
