/*
 * Builds MongoDB filters over the "priceLists" collection that pick the price lists that apply
 * right now to a customer category, a sales module and a wholesale mode. buildFilter stacks the
 * conditions in a fixed chain: active and not deleted, weekday and time schedules, date range,
 * module, category, then wholesale. The paged search reaches it through toFilter, and
 * findByCategoryAndModule calls it directly. The current time is read each time a filter is built
 * and is fixed into it as text.
 */
package core.data.mongo;

import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import app.system.FormatUtils;
import core.kds.model.PageRequest;
import core.kds.model.PriceListFilter;
import core.data.model.pricing.PriceList;

public class PriceListDao
        extends TypedDao<PriceList>
        implements Repository<PriceList, PriceListFilter> {

    public PriceListDao() {
        super("priceLists");
    }

    private Bson byModule(String module) {
        return Filters.eq("modules", module);
    }

    private Bson byCustomerCategory(Integer categoryId) {
        return Filters.eq("customer_categories.id", categoryId);
    }

    /**
     * Matches lists whose initial_date..end_date range contains the given text, inclusive at both
     * ends. The stored strings are compared with the formatted timestamp, so both must share the
     * same text format for the order to hold.
     */
    private Bson overlapsDateRange(String date) {
        return Filters.and(Filters.gte("end_date", date), Filters.lte("initial_date", date));
    }

    private Bson byDay(int day) {
        return Filters.eq("days", day);
    }

    /**
     * Same containment check as overlapsDateRange, but on a schedule entry's start and end fields,
     * and fed with a time-only string.
     */
    private Bson overlapsPeriod(String date) {
        return Filters.and(Filters.gte("end", date), Filters.lte("start", date));
    }

    /**
     * In MongoDB an equality test against null matches documents where the field is null or
     * absent.
     */
    private Bson withoutCustomerCategories() {
        return Filters.eq("customer_categories", null);
    }

    private Bson activeNotDeleted() {
        return Filters.and(
                Filters.eq("available", true),
                Filters.eq("deleted_at", null)
        );
    }

    /**
     * A null module or wholesale leaves its step open. A null categoryId instead narrows the
     * result to lists without customer_categories.
     */
    private Bson buildFilter(Integer categoryId, String module, Boolean wholesale) {
        final Bson active = activeNotDeleted();
        // Read once, so the weekday, the time of day and the date all come from the same instant.
        // For example, on a Sunday Calendar.DAY_OF_WEEK is 1, so byDay receives 0; on a Saturday
        // it is 7, giving 6.
        final Calendar now = Calendar.getInstance();
        // no active schedules, or one matching the current weekday (counted from 0) and time
        final Bson schedules = Filters.and(
                active,
                Filters.or(
                        Filters.eq("schedules", null),
                        Filters.not(Filters.elemMatch("schedules", Filters.eq("deleted_at", null))),
                        Filters.elemMatch(
                                "schedules",
                                Filters.and(
                                        byDay(now.get(Calendar.DAY_OF_WEEK) - 1),
                                        overlapsPeriod(FormatUtils.formatTimeOnly(now.getTime())),
                                        Filters.eq("deleted_at", null)
                                )
                        )
                )
        );
        // Lists whose schedule flag is false pass regardless of their dates. When the flag is true
        // or missing, the current date-time must fall inside initial_date..end_date.
        final Bson schedule = Filters.and(
                schedules,
                Filters.or(
                        Filters.eq("schedule", false),
                        overlapsDateRange(FormatUtils.formatDateTime(now.getTime()))
                )
        );
        // An empty or null module adds nothing. Otherwise a list passes if it names no modules or
        // if its modules array contains the module, because equality on an array field matches any
        // element.
        final Bson moduleFilter = (module == null || module.isEmpty())
                ? schedule
                : Filters.and(schedule, Filters.or(
                        Filters.eq("modules", null),
                        byModule(module)
                ));
        final Bson _filter;
        // For example, categoryId 5 keeps lists with no customer_categories plus lists whose
        // customer_categories contains an element with id 5.
        if (categoryId != null) {
            _filter = Filters.and(
                    moduleFilter,
                    Filters.or(
                            withoutCustomerCategories(),
                            byCustomerCategory(categoryId)
                    )
            );
        } else {
            _filter = Filters.and(moduleFilter, withoutCustomerCategories());
        }
        // true keeps lists whose min_wholesale_value is above the string "0". false keeps those at
        // or below it, or without the field. null adds no wholesale condition.
        if (!FormatUtils.isNull(wholesale)) {
            if (wholesale) {
                return Filters.and(_filter,
                        Filters.gt("min_wholesale_value", "0")
                );
            } else {
                return Filters.and(_filter,
                        Filters.or(
                                Filters.lte("min_wholesale_value", "0"),
                                Filters.eq("min_wholesale_value", null)
                        )
                );
            }
        }
        return _filter;
    }

    /**
     * Paged search ordered by created_at, using the filter that toFilter builds.
     */
    @Override
    public List<PriceList> search(PageRequest<PriceListFilter> p) {
        return search(p, "created_at");
    }

    @Override
    public Bson toFilter(PriceListFilter filter) {
        Integer categoryId = null;
        String module = null;
        Boolean wholesale = null;
        // A null filter builds the same filter as one whose fields are all null: any module, any
        // wholesale value, and only lists without customer categories.
        if (!FormatUtils.isNull(filter)) {
            categoryId = filter.getCategoryId();
            module = filter.getModule();
            wholesale = filter.getWholesale();
        }
        return buildFilter(categoryId, module, wholesale);
    }

    public List<PriceList> findByCategoryAndModule(Integer categoryId, String module) {
        final List<PriceList> list = new ArrayList<>();
        // Wholesale is never restricted here. Results are sorted by order ascending, with the eq
        // document serving as the sort spec {order: 1}, and the cursor is closed by
        // try-with-resources.
        try (MongoCursor<Document> cursor = collection.find(buildFilter(categoryId, module, null)).sort(Filters.eq("order", 1)).iterator()) {
            while (cursor.hasNext()) {
                final Document document = cursor.next();
                list.add((PriceList) new PriceList()
                        .fromJson2(document.toJson()));
            }
        }
        return list;
    }
}
