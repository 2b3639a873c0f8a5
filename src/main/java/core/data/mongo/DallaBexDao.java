/*
 * Stores network terminal records in the priceCheckers collection and serves them through the
 * shared Repository search, ordered by created_at unless the request names another order.
 */
package core.data.mongo;

import core.kds.model.PageRequest;
import core.kds.model.DallaBexFilter;
import core.model2.NetworkTerminalV2;

import java.util.List;

import org.bson.conversions.Bson;

import static com.mongodb.client.model.Filters.eq;

public class DallaBexDao extends TypedDao<NetworkTerminalV2> implements Repository<NetworkTerminalV2, DallaBexFilter> {

    public DallaBexDao() {
        super("priceCheckers");
    }

    public Bson notDeleted() {
        return eq("deleted_at", null);
    }

    @Override
    public List<NetworkTerminalV2> search(PageRequest<DallaBexFilter> request) {
        return search(request, "created_at");
    }

    @Override
    public Bson toFilter(DallaBexFilter filter) {
        // The DallaBexFilter is ignored, so every search returns only documents with no deleted_at
        // value.
        return notDeleted();
    }
}
