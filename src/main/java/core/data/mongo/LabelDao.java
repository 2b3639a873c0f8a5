/*
 * Persists labels in the labels collection. Searches go through Repository.search with a filter
 * that hides soft-deleted labels and can narrow by type, and updateIdWeb records the web-side id
 * of a label.
 */
package core.data.mongo;

import core.kds.model.PageRequest;
import core.kds.model.TypesFilter;
import core.data.model.label.Label;

import java.util.List;

import org.bson.conversions.Bson;

import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.set;
import static app.system.FormatUtils.nowDateTimeMillis;

public class LabelDao extends TypedDao<Label> implements Repository<Label, TypesFilter> {

    public LabelDao() {
        super("labels");
    }

    private Bson notDeleted() {
        return eq("deleted_at", null);
    }

    /**
     * Sets id_web and refreshes updated_at in one update on the document matched by its id; if no
     * document matches, nothing changes.
     */
    public void updateIdWeb(String asUuidV4, Integer idWeb) {
        Bson update = combine(set("id_web", idWeb), set("updated_at", nowDateTimeMillis()));
        collection.updateOne(idFilter(asUuidV4), update);
    }
    
    @Override
    public List<Label> search(PageRequest<TypesFilter> request) {
        return search(request, "created_at");
    }

    @Override
    public Bson toFilter(TypesFilter filter) {
        Bson result = notDeleted();
        // An empty types list means no type restriction; the list itself must not be null.
        if (!filter.getTypes().isEmpty()) {
            result = combine(result, in("type", filter.getTypes()));
        }
        return result;
    }
}
