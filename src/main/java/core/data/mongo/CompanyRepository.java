/*
 * Pages through non-deleted company records via the inherited typed search with created_at,
 * optionally limited to a set of ids.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.util.List;

import core.category.Record;
import core.kds.model.CompanyFilter;
import core.kds.model.PageRequest;
import org.bson.conversions.Bson;

public class CompanyRepository extends TypedDao<Record> implements Repository<Record, CompanyFilter> {

    public CompanyRepository() {
        super("companies");
    }

    @Override
    public List<Record> search(PageRequest<CompanyFilter> search) {
        return search(search, "created_at");
    }

    @Override
    public Bson toFilter(CompanyFilter filter) {
        Bson baseFilter = Filters.eq("deleted_at", null);
        // An empty id list applies no id restriction, so every non-deleted company matches.
        if (!filter.getCompanyIds().isEmpty()) {
            baseFilter = Updates.combine(baseFilter, Filters.in("id", filter.getCompanyIds()));
        }
        return baseFilter;
    }
}
