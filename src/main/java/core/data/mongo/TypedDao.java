/*
 * Gives DAOs bound to a JsonModel type generic upsert, lookup and filter queries on their
 * collection. The entity class is read by reflection from the subclass's type argument, and each
 * found document is parsed into a new instance of it. Lookups return null when the document is
 * missing or parsing fails, and findByIdOrThrow turns that null into NotFoundException.
 */
package core.data.mongo;

import com.mongodb.MongoClient;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;

import core.model.JsonModel;
import exceptions.NotFoundException;

public abstract class TypedDao<T extends JsonModel<T>> extends BaseDao {
    public TypedDao(String collectionName) {
        super(collectionName);
    }

    // Instantiates the entity type given as the subclass's type argument
    protected T createEntity() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // Reads the type argument of the direct superclass, so a subclass must extend TypedDao
        // with a concrete type, as DeliveryStatusDao does. The entity also needs a public
        // no-argument constructor.
        Type superClass = getClass().getGenericSuperclass();
        Class<T> entityClass = (Class<T>) ((ParameterizedType) superClass).getActualTypeArguments()[0];
        return entityClass.getConstructor().newInstance();
    }

    public void upsert2(T entity) {
        // $set with the serialized entity overwrites its fields, and _id is taken from the key
        // only when the JSON lacks one.
        Document document = Document.parse(entity.toJson4());
        document.putIfAbsent("_id", entity.getKey());

        collection.updateOne(idFilter(entity.getKey()), new Document("$set", document), new UpdateOptions().upsert(true));
    }

    public void save(T entity) {
        upsert2(entity);
    }

    public T findById(Object id) {
        Document document = getCollection().find(idFilter(id)).first();
        if (document == null) {
            return null;
        }
        try {
            // A parse or reflection failure is printed and then null is returned, exactly as for a
            // missing document.
            return createEntity().parseOrThrow(document.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public T findByIdOrNull(Object id) {
        T entity = findById(id);
        if (entity == null) {
            return null;
        }
        return entity;
    }

    public T findByIdOrThrow(Object id) throws NotFoundException {
        T entity = findByIdOrNull(id);
        if (entity == null) {
            throw new NotFoundException("object");
        }
        return entity;
    }

    protected Bson idFilter(Object id) {
        return Filters.eq("_id", id);
    }

    @Override
    public String toJsonString(Bson filter) {
        // Encodes the filter with the driver's default codec registry to render it as JSON.
        return filter.toBsonDocument(BsonDocument.class, MongoClient.getDefaultCodecRegistry()).toJson();
    }

    public List<T> findByFilter(Bson filter) {
        List<T> itemList = new ArrayList<>();

        FindIterable<Document> iterable = getCollection().find(filter);
        // The try wraps the whole loop, so one failing document ends it and the list keeps only
        // the entities parsed before that document.
        try (MongoCursor<Document> cursor = iterable.iterator()) {
            while (cursor.hasNext()) {
                itemList.add(createEntity().fromJson2(cursor.next().toJson()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemList;
    }
}
