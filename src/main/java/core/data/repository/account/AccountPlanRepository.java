/*
 * Reads account-plan categories from the accountPlan collection, limiting every query here to
 * entries available for the PDV and not deleted. toFilter layers type and name criteria on top of
 * that, and search pages by normalize_name.
 */
package core.data.repository.account;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import app.system.FormatUtils;
import core.category.Category;
import core.data.mongo.Repository;
import core.data.mongo.TypedDao;
import core.kds.model.NamedTypeFilter;
import core.kds.model.PageRequest;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public class AccountPlanRepository extends TypedDao<Category> implements Repository<Category, NamedTypeFilter> {
    public AccountPlanRepository() {
        super("accountPlan");
    }

    private Bson idFilter(String id) {
        return Filters.eq("_id", id);
    }

    private Bson activeFilter() {
        // deleted_at equal to null matches both a null value and a missing field.
        return Updates.combine(
            Filters.eq("available_for_pdv", true),
            Filters.eq("deleted_at", null)
        );
    }

    private Bson nameFilter(String name) {
        // Case-insensitive match against the accent-insensitive pattern built from the name.
        return Filters.regex("name", FormatUtils.toAccentInsensitiveRegex(name), "i");
    }

    public Category findActiveById(String id) {
        Document doc = collection.find(Updates.combine(idFilter(id), activeFilter())).first();
        // Returns null rather than throwing when the id is absent, unavailable for the PDV or
        // deleted.
        if (doc == null) return null;

        return new Category().fromJson2(doc.toJson());
    }

    @Override
    public Bson toFilter(NamedTypeFilter filtro) {
        Bson result = activeFilter();
        // A null filter still yields the active-only criteria, never an unrestricted query.
        if (FormatUtils.isNull(filtro)) return result;

        if (!filtro.getTypes().isEmpty()) {
            result = Updates.combine(result, Filters.in("type", filtro.getTypes()));
        }

        if (!FormatUtils.isEmptyText(filtro.getName())) {
            result = Updates.combine(result, nameFilter(filtro.getName()));
        }

        return result;
    }

    @Override
    public List<Category> search(PageRequest<NamedTypeFilter> page) {
        return search(page, "normalize_name");
    }

}
