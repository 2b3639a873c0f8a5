/*
 * Stores City records in the cities collection and reads them back by integer id. The constructor
 * ensures a text index on name, which the text condition built by toFilter needs. toFilter turns a
 * DateRangeTextFilter into a query, and search hands that query with createdAt to the inherited
 * paging search.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;

import java.util.ArrayList;
import java.util.List;

import app.system.FormatUtils;
import core.kds.model.DateRangeTextFilter;
import core.kds.model.PageRequest;
import core.model.City;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.bson.conversions.Bson;

public class CityRepository extends BaseDao implements Repository<City, DateRangeTextFilter> {

    private static final String COLLECTION_NAME = "cities";

    public CityRepository() {
        super(COLLECTION_NAME);
        // This runs on every construction. MongoDB treats creating an identical existing index as
        // a no-op, so repeated construction adds no indexes.
        createNameIndex();
    }

    private void createNameIndex() {
        BsonString direction = new BsonString("text");
        BsonDocument document = new BsonDocument().append("name", direction);
        collection.createIndex(document);
    }

    public void save(City c) {
        // The model's JSON becomes the $set body. Its _id is added only when the JSON lacks one,
        // and the upsert creates the document when no id matches.
        Document dc = Document.parse(c.toJson4());
        dc.putIfAbsent("_id", c.getId());

        collection.updateOne(
                idFilter(c.getId()),
                new Document("$set", dc),
                new UpdateOptions().upsert(true)
        );
    }

    public City findById(Integer id) {
        Document dc = (Document) collection.find(idFilter(id)).first();
        if (dc == null) {
            return null;
        }

        return new City().fromJson2(dc.toJson());
    }

    private Bson idFilter(Integer cityId) {
        return Filters.eq("_id", cityId);
    }

    @Override
    public Bson toFilter(DateRangeTextFilter filter) {
        // A null filter and a filter whose fields are all empty both yield an empty document,
        // which matches every city.
        if (filter == null) {
            return new BsonDocument();
        }

        ArrayList<Bson> andFilters = new ArrayList<>();

        if (filter.getText() != null && !filter.getText().isEmpty())
            andFilters.add(Filters.text(filter.getText()));

        // Both bounds are inclusive and are compared with updated_at after the millisecond
        // timestamp is converted to text. For example, only updatedFrom set gives one gte
        // condition, while text plus both bounds gives three conditions joined by and.
        if (filter.getUpdatedFrom() != null && !filter.getUpdatedFrom().isEmpty())
            andFilters.add(Filters.gte("updated_at", FormatUtils.timestampMillisToText(filter.getUpdatedFrom())));

        if (filter.getUpdatedTo() != null && !filter.getUpdatedTo().isEmpty())
            andFilters.add(Filters.lte("updated_at", FormatUtils.timestampMillisToText(filter.getUpdatedTo())));

        if (andFilters.isEmpty()) {
            return new BsonDocument();
        } else {
            return Filters.and(andFilters);
        }
    }

    @Override
    public List<City> search(PageRequest<DateRangeTextFilter> search) {
        return search(search, "createdAt");
    }

}
