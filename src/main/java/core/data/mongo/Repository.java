/*
 * Supplies the shared query logic for Mongo-backed DAOs. Implementors provide a collection and a
 * toFilter that turns their filter model into a BSON query. search then applies ordering, paging
 * and limit, either on a plain find or, when buildPipeline is overridden, on an aggregation
 * pipeline. Each document is converted with Gson to the entity type read from the implementor's
 * generic declaration. count, findByExample and findAll reuse toFilter or search.
 */
package core.data.mongo;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import core.model.JsonModel;
import core.kds.model.DataSource;
import core.kds.model.PageRequest;
import app.system.JsonUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Aggregates.limit;
import static com.mongodb.client.model.Aggregates.skip;
import static com.mongodb.client.model.Aggregates.sort;
import static com.mongodb.client.model.Filters.eq;

public interface Repository<T extends JsonModel<T>, E extends JsonModel<E>> extends DataSource<T,E> {

    @Override
    List<T> search(PageRequest<E> filter);

    default List<T> search(PageRequest<E> filter, String defaultOrder) {
        // Ascending by default. The request's order overrides this only when it has exactly two
        // entries, field then direction, e.g. ["name", "DESC"] sorts by name with -1; any second
        // value other than "DESC" sorts ascending.
        int sort = 1;

        if (filter.getOrder() != null && filter.getOrder().size() == 2) {
            defaultOrder = filter.getOrder().get(0);
            sort = "DESC".equals(filter.getOrder().get(1)) ? -1 : 1;
        }

        List<T> result = new ArrayList<>();
        Type argumentType = null;

        // The entity type is the first type argument of Repository as declared directly on the
        // concrete class, so implementors must name concrete types there; each directly
        // implemented interface is cast to ParameterizedType.
        Type[] genericInterfaces = getClass().getGenericInterfaces();
        for (Type genericInterface : genericInterfaces) {
            ParameterizedType parameterizedType = (ParameterizedType) genericInterface;
            if (parameterizedType.getRawType().equals(Repository.class)) {
                argumentType = parameterizedType.getActualTypeArguments()[0];
            }
        }

        Integer offset = null;
        if (filter.getPage() != null) {
            // Pages are 1-based: page 3 with 20 per page skips 40 documents. Without a page
            // nothing is skipped.
            offset = (filter.getPage() - 1) * filter.getPerPage();
        }

        Bson where = toFilter(filter.getFilter());
        List<Bson> pipeline = buildPipeline(filter.getFilter(), where);
        // The default buildPipeline returns null, which selects the plain find path.
        if (pipeline == null) {
            FindIterable<Document> iterator = getCollection().find(where);
            if (defaultOrder != null) {
                iterator = iterator.sort(eq(defaultOrder, sort));
            }
            if (offset != null) {
                iterator.skip(offset);
            }
            if (filter.getLimit() != null) {
                iterator.limit(filter.getLimit());
            }
            try (MongoCursor<Document> cursor = iterator.iterator()) {
                while (cursor.hasNext()) {
                    result.add(JsonUtils.gson.fromJson(cursor.next().toJson(), argumentType));
                }
            }
        } else {
            // Sort, skip and limit are appended after the stages from buildPipeline, so they act
            // on the pipeline's output; the returned list must be mutable.
            if (defaultOrder != null) {
                pipeline.add(sort(eq(defaultOrder, sort)));
            }
            if (offset != null) {
                pipeline.add(skip(offset));
            }
            if (filter.getLimit() != null) {
                pipeline.add(limit(filter.getLimit()));
            }
            try (MongoCursor<Document> cursor = getCollection().aggregate(pipeline).iterator()) {
                while (cursor.hasNext()) {
                    result.add(JsonUtils.gson.fromJson(cursor.next().toJson(), argumentType));
                }
            }
        }
        return result;
    }

    Bson toFilter(E filter);

    default List<Bson> buildPipeline(E filter, Bson where) {
        return null;
    }

    @Override
    default long count(E filter) {
        // Counts with the same query as search but ignores paging and limit.
        return getCollection().countDocuments(toFilter(filter));
    }

    MongoCollection<Document> getCollection();

    default List<T> findByExample(E filter) {
        @SuppressWarnings({"rawtypes", "unchecked"})
        PageRequest<E> request = new PageRequest(filter.getClass());
        request.setFilter(filter);
        return search(request);
    }

    default List<T> findAll() {
        ParameterizedType parameterizedType = null;
        Type[] genericInterfaces = getClass().getGenericInterfaces();
        for (Type genericInterface : genericInterfaces) {
            ParameterizedType typeParameterizedType = (ParameterizedType) genericInterface;
            if (typeParameterizedType.getRawType().equals(Repository.class)) {
                parameterizedType = typeParameterizedType;
            }
        }
        assert parameterizedType != null;
        @SuppressWarnings({"rawtypes", "unchecked"})
        Class<E> filterType = (Class) parameterizedType.getActualTypeArguments()[1];
        return search(new PageRequest<>(filterType));
    }
}
