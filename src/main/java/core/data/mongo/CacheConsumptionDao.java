/*
 * Caches one sale per customer in "cacheConsumptions", keyed by the customer id, on top of the
 * sale persistence it inherits. Entries can be upserted, replaced wholesale, listed page by page,
 * expired after an hour without update, or dropped all at once.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;

import java.util.Calendar;
import java.util.List;

import org.bson.Document;

import app.system.FormatUtils;
import core.invoice.model.Sale;
import core.kds.model.PageRequest;
import core.kds.model.SaleFilter;
import core.kds.model.TextPageFilter;

public class CacheConsumptionDao extends SaleDao {

  public CacheConsumptionDao() {
    super("cacheConsumptions");
  }

  @Override
  public void saveSale(Sale sale) {
    sale.stampCreation();

    var document = Document.parse(sale.toJsonString());
    document.putIfAbsent("_id", sale.getCustomer().getId());
    document.putIfAbsent("address", null);
    collection.updateOne(byId(sale.getCustomer().getId()), new Document("$set", document),
            new UpdateOptions().upsert(true));
  }

  public void delete(Sale sale) {
    collection.deleteOne(byId(sale.getCustomer().getId()));
  }

  /**
   * Only the page and page size of the request are used; its text filter is not applied.
   */
  public List<Sale> find(PageRequest<TextPageFilter> pageRequest) {

    var searchFilter = new SaleFilter();

    var page = pageRequest.getPage();

    var perPage = pageRequest.getPerPage();

    return findSales(page, perPage, -1, searchFilter, "createdAt", 1);
  }

  public void notDeleted() {
    collection.drop();
  }

  /**
   * Deleting first makes the stored document exactly the new sale. A plain $set upsert would keep
   * fields the new sale no longer has.
   */
  public void replace2(Sale sale) {
    delete(sale);
    saveSale(sale);
  }

  public void deleted() {
    var beforeOneHour = Calendar.getInstance();

    beforeOneHour.add(Calendar.HOUR, -1);

    // Removes entries whose updatedAt text is earlier than one hour ago. The comparison is made on
    // formatted strings.
    collection.deleteMany(Filters.lt("updatedAt",
        FormatUtils.formatDateTimeMillis(beforeOneHour.getTime())
    ));
  }
}
