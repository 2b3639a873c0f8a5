/*
 * Stores vouchers in "stockSupplyItems". It turns a stock-supply filter into a Mongo query for
 * paged search and purges stale entries. Dates are held as formatted text, so the range bounds and
 * the purge cut-off are string comparisons.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.util.Calendar;
import java.util.List;

import org.bson.conversions.Bson;

import app.system.FormatUtils;
import core.kds.model.PageRequest;
import core.kds.model.StockSupplyItemFilter;
import core.model.stock.Voucher;

public class StockSupplyItemDao extends TypedDao<Voucher> implements Repository<Voucher, StockSupplyItemFilter> {

  public StockSupplyItemDao() {
    super("stockSupplyItems");
  }

  @Override
  public List<Voucher> search(PageRequest<StockSupplyItemFilter> pageRequest) {
    return search(pageRequest, "created_at");
  }

  @Override
  public Bson toFilter(final StockSupplyItemFilter param) {
    // Each non-empty list or date bound adds a condition. Two bounds on the same field merge into
    // one range: for example, startedFrom "a" and startedTo "b" give started_at with both $gte "a"
    // and $lte "b".
    Bson query = Filters.eq("deleted_at", null);

    if (!param.getProductIds().isEmpty())
      query =
          Updates.combine(query, Filters.in("products.id", param.getProductIds()));

    if (!param.getStatuses().isEmpty())
      query = Updates.combine(query, Filters.in("status", param.getStatuses()));

    if (!FormatUtils.isEmptyText(param.getStartedFrom()))
      query = Updates.combine(query, Filters.gte("started_at", param.getStartedFrom()));

    if (!FormatUtils.isEmptyText(param.getStartedTo()))
      query = Updates.combine(query, Filters.lte("started_at", param.getStartedTo()));

    if (!FormatUtils.isEmptyText(param.getValidityFrom()))
      query = Updates.combine(query, Filters.gte("validity_at", param.getValidityFrom()));

    if (!FormatUtils.isEmptyText(param.getValidityTo()))
      query = Updates.combine(query, Filters.lte("validity_at", param.getValidityTo()));

    return query;
  }

  /**
   * Deletes items last updated more than two days ago whose validity or deletion date is also
   * older than that cut-off. A null deleted_at never satisfies the string comparison, so an
   * undeleted item is purged only once its validity date has passed.
   */
  public void purgeStale() {
    Calendar dayBefore = Calendar.getInstance();
    dayBefore.add(Calendar.DATE, -2);
    var text = FormatUtils.formatDateTimeMillis(dayBefore.getTime());


    collection.deleteMany(
        Filters.and(
            Filters.lt("updated_at", text),

            Filters.or(
                Filters.lt("validity_at", text),
                Filters.lt("deleted_at", text)
            )
        )
    );
  }

}
