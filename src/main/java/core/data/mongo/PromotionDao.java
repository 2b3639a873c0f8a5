/*
 * Selects the promotions in "promotions" that apply right now: active, not deleted, inside their
 * date range and on today's weekday, optionally limited by type. Paged results are ordered by
 * priority. existsSynced checks a set of ids for any that are already flagged as synced to sales.
 */
package core.data.mongo;

import com.mongodb.client.FindIterable;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import app.system.FormatUtils;
import core.kds.model.PageRequest;
import core.kds.model.TypesFilter;
import core.data.model.promotion.Promotion;

public class PromotionDao extends TypedDao<Promotion>
        implements Repository<Promotion, TypesFilter> {

    public PromotionDao() {
        super("promotions");
    }


    private Bson activeNotDeleted() {
        return Filters.and(
                Filters.eq("deleted_at", null),
                Filters.eq("active", true)
        );
    }

    /**
     * start_date and end_date are compared as text with the formatted current date-time, so the
     * range is inclusive at both ends.
     */
    private Bson overlapsDate(String date) {
        return Filters.and(Filters.gte("end_date", date), Filters.lte("start_date", date));
    }


    /**
     * Stops at the first match. An empty ids list matches nothing and returns false.
     */
    public boolean existsSynced(List<String> ids) {
        final FindIterable<Document> iterable = collection.find(Filters.and(
                Filters.in("_id", ids),
                Filters.eq("flg_sync_sale", true)
        )).limit(1);
        final Iterator<Document> iterator = iterable.iterator();
        return iterator.hasNext();
    }

    /**
     * The filter must not be null. An empty types list adds no type restriction.
     */
    @Override
    public Bson toFilter(TypesFilter filter) {
        final Bson aux = activeNotDeleted();
        final Calendar now = Calendar.getInstance();
        Bson _filter = Filters.and(
                aux,
                overlapsDate(FormatUtils.formatDateTime(now.getTime())));
        if (!filter.getTypes().isEmpty()) {
            _filter = Updates.combine(_filter, Filters.in("type", filter.getTypes()));
        }
        // Passes when week_days is absent or null, or when it contains today's day name in lower
        // case, for example "monday" on a Monday.
        return Updates.combine(
                _filter,
                Filters.or(
                        Filters.not(Filters.exists("week_days")),
                        Filters.eq("week_days", null),
                        Filters.in(
                                "week_days",
                                LocalDate.now().getDayOfWeek().name().toLowerCase()
                        )
                )
        );
    }

    @Override
    public List<Promotion> search(PageRequest<TypesFilter> p) {
        return search(p, "priority");
    }
}
