/*
 * Stores network terminal records in the torsario collection. Searches exclude documents with a
 * deleted_at value, ignore the filter argument and order by created_at unless the request names
 * another order.
 */
package core.data.mongo;

import core.kds.model.PageRequest;
import core.kds.model.StubFilter;
import core.model2.NetworkTerminal;

import java.util.List;

import org.bson.conversions.Bson;

import static com.mongodb.client.model.Filters.eq;

public class TorsarioDao extends TypedDao<NetworkTerminal> implements Repository<NetworkTerminal, StubFilter> {

    public TorsarioDao() {
        super("torsario");
    }

    public Bson notDeleted() {
        return eq("deleted_at", null);
    }

    @Override
    public List<NetworkTerminal> search(PageRequest<StubFilter> request) {
        return search(request, "created_at");
    }

    @Override
    public Bson toFilter(StubFilter filter) {
        return notDeleted();
    }
}
