/*
 * Persists CustomerCategory records in customerCategories, keyed by an integer _id. Saving is an
 * upsert, lookup by id returns null when nothing is found, and toFilter builds an inclusive
 * updated_at range for search, which pages by createdAt.
 */
package core.data.repository.customer;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;

import app.system.FormatUtils;
import core.data.mongo.BaseDao;
import core.data.mongo.Repository;
import core.kds.model.PageRequest;
import core.kds.model.UpdatedRangeFilter;
import core.data.model.customer.CustomerCategory;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

public class CustomerCategoryRepository extends BaseDao implements Repository<CustomerCategory, UpdatedRangeFilter> {
    public CustomerCategoryRepository() {
        super("customerCategories");
    }

    public void save(CustomerCategory customerCategory) {
        Document document = Document.parse(customerCategory.toJson4());
        // putIfAbsent keeps any _id already present in the serialised JSON and adds the category
        // id otherwise.
        document.putIfAbsent("_id", customerCategory.getId());
        // Upsert with $set creates the document when missing; otherwise it overwrites only the
        // serialised fields and leaves other stored fields untouched.
        collection.updateOne(idFilter(customerCategory.getId()), new Document("$set", document), new UpdateOptions().upsert(true));
    }

    public CustomerCategory findById(Integer id) {
        Document document = collection.find(idFilter(id)).first();
        if (document == null)
            return null;
        return new CustomerCategory().fromJson2(document.toJson());
    }

    private Bson idFilter(Integer id) {
        return Filters.eq("_id", id);
    }

    @Override
    public Bson toFilter(UpdatedRangeFilter filtro) {
        if (filtro == null)
            return new BsonDocument();
        List<Bson> filters = new ArrayList<>();
        // Both bounds are inclusive, and each is a millisecond timestamp passed through
        // timestampMillisToText before comparison; null or empty bounds are skipped.
        if (filtro.getUpdatedFrom() != null && !filtro.getUpdatedFrom().isEmpty())
            filters.add(Filters.gte("updated_at", FormatUtils.timestampMillisToText(filtro.getUpdatedFrom())));
        if (filtro.getUpdatedTo() != null && !filtro.getUpdatedTo().isEmpty())
            filters.add(Filters.lte("updated_at", FormatUtils.timestampMillisToText(filtro.getUpdatedTo())));
        // With no usable bound, an empty document that matches everything is returned, because the
        // server rejects $and with an empty clause list.
        if (filters.isEmpty())
            return new BsonDocument();
        return Filters.and(filters);
    }

    @Override
    public List<CustomerCategory> search(PageRequest<UpdatedRangeFilter> page) {
        return this.search(page, "createdAt");
    }
}
