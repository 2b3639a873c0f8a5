/*
 * Manages tables in "tables" by integer id. It upserts with defaults for new tables and makes
 * targeted updates of status, totals, app binding and the list of customer-service keys. It also
 * provides lookups with different deletion rules and paged search. A table counts as available
 * when it is not deleted or is still BUSY; closeForUser builds on that lookup to either release
 * the table or drop one order's key from it.
 */
package core.data.mongo;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.pull;
import static com.mongodb.client.model.Updates.push;
import static com.mongodb.client.model.Updates.set;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import app.system.FormatUtils;
import core.enums.EventType;
import core.enums.QueueState;
import core.kds.model.PageRequest;
import core.kds.model.TableCriteria;
import core.order.Order;
import core.order.Table;
import exceptions.ApiException;
import exceptions.TableNotFoundException;

public class TableDao extends BaseDao implements Repository<Table, TableCriteria> {

  private static final String TABLE_NAME = "tables";

  public TableDao() {
    super(TABLE_NAME);
  }

  public void saveTable(Table table) {
    Document document = Document.parse(table.toJson(false));
    document.putIfAbsent("_id", table.getId());

    // $setOnInsert applies only when the upsert creates the document. A new table therefore starts
    // FREE with total 0, while an existing one keeps its current status and total.
    Document setOnInsert = new Document();
    setOnInsert.put("status", QueueState.FREE.toString());
    setOnInsert.put("total", 0d);

    Document update = new Document();
    update.put("$set", document);
    update.put("$setOnInsert", setOnInsert);

    getCollection().updateOne(idFilter(table.getId()), update, new UpdateOptions().upsert(true));
  }

  public void ensureIndex() {
    getCollection().createIndex(Indexes.ascending("name_order"));
  }

  public void updateStatus(Table table) {
    getCollection().updateOne(idFilter(table.getId()), Updates.set("status", table.getStatus()));
  }

  /**
   * The total is always overwritten. last_order_at changes only when a value is given, so passing
   * null keeps the stored one.
   */
  public void updateTotal(final Integer id, final double total, final String lastOrderAt) {

    var update = set("total", total);

    if (lastOrderAt != null) {
      update = combine(update, set("last_order_at", lastOrderAt));
    }

    getCollection().updateOne(idFilter(id), update);
  }


  /**
   * Collects the fields shared by the customer-service updates below, copied from the in-memory
   * table so the stored copy matches it.
   */
  private Bson buildTableUpdate(final Table table) {
    return combine(
        set("codes", table.getCodes()),
        set("seller_name", table.getSellerName()),
        set("status", table.getStatus()),
        set("opened_at", table.getOpenedAt()),
        set("last_order_at", table.getLastOrderAt())
    );
  }

  /**
   * $push appends without checking for duplicates, so a key already present ends up listed twice.
   */
  public void addCustomerService(final Table table, final String clientKey) {
    var update = combine(buildTableUpdate(table),
        push("customer_service_ids", clientKey));

    getCollection().updateOne(idFilter(table.getId()), update);
  }

  public void setCustomerServices(final Table table) {
    var update = combine(buildTableUpdate(table),
        set("customer_service_ids", table.getCustomerServiceIds())
    );

    getCollection().updateOne(idFilter(table.getId()), update);
  }

  public void bindApp(Table table) {
    var update = combine(
        set("app_id", table.getAppId()),
        set("app_name", table.getAppName())
    );
    getCollection().updateOne(idFilter(table.getId()), update);
  }

  /**
   * updateOne clears the app fields on only the first table bound to appId.
   */
  public void unbindApp(Integer appId) {
    var update = combine(
        set("app_id", null),
        set("app_name", null)
    );
    getCollection().updateOne(appIdFilter(appId), update);
  }

  public void removeCustomerService(final Table table, final String clientKey) {
    // $pull removes every occurrence of clientKey and leaves the other table fields as they are.
    getCollection().updateOne(idFilter(table.getId()), pull("customer_service_ids", clientKey));
  }

  public boolean existsByAppId(Integer appId) {
    Bson query = combine(appIdFilter(appId), notDeletedFilter());
    return getCollection().find(query).limit(1).iterator().hasNext();
  }

  /**
   * Ignores deleted_at, so soft-deleted tables are still returned; findActiveById excludes them.
   */
  public Table findById(Integer id) {
    final Document document = getCollection().find(idFilter(id)).first();
    if (document == null)
      return null;

    return new Table().fromJson2(document.toJson());
  }

  public Table findActiveById(Integer id) {
    final Document document = getCollection().find(
        combine(idFilter(id), notDeletedFilter())
    ).first();
    if (document == null)
      return null;

    return new Table().fromJson2(document.toJson());
  }

  public Table findByUniqueId(String uniqueId) {
    final var filter = combine(
        Filters.eq("unique_id", uniqueId),
        notDeletedFilter()
    );
    var document = getCollection().find(filter).first();
    if (document == null)
      return null;

    return new Table().fromJson2(document.toJson());
  }

  public Table findAvailableById(Integer id) {
    final Document document = getCollection().find(
        combine(
            idFilter(id),
            availableFilter()
        )
    ).first();

    if (document == null)
      return null;

    return new Table().fromJson2(document.toJson());
  }

  public Table findAvailableByAppId(Integer appId) {
    final Document document = getCollection().find(
        combine(
            appIdFilter(appId),
            availableFilter()
        )
    ).first();
    if (document == null)
      return null;

    return new Table().fromJson2(document.toJson());
  }

  private Bson idFilter(Integer id) {
    return Filters.eq("_id", id);
  }

  private Bson notDeletedFilter() {
    return Filters.eq("deleted_at", null);
  }

  private Bson busyFilter() {
    return Filters.eq("status", QueueState.BUSY.toString());
  }

  private Bson appIdFilter(Integer appId) {
    return Filters.eq("app_id", appId);
  }

  private Bson boundAppFilter() {
    return Filters.ne("app_id", null);
  }

  /**
   * Matches tables with a null deleted_at, plus deleted ones whose status is still BUSY.
   */
  private Bson availableFilter() {
    return or(
        notDeletedFilter(),
        busyFilter()
    );
  }

  /**
   * Matches case-insensitively against a regex built by toAccentInsensitiveRegex from the name.
   */
  public Bson nameFilter(String name) {
    return Filters.regex("name", FormatUtils.toAccentInsensitiveRegex(name), "i");
  }

  @Override
  public List<Table> search(PageRequest<TableCriteria> request) {
    return search(request, "name_order");
  }

  @Override
  public Bson toFilter(TableCriteria p) {

    // The availability condition is always kept; a null criteria object returns it alone.
    var filter = availableFilter();

    if (p == null)
      return filter;

    if (!FormatUtils.isBlankText(p.getName()))
      filter = combine(filter, nameFilter(p.getName()));

    if (!p.getStatuses().isEmpty())
      filter = combine(filter, and(Filters.in("status", p.getStatuses())));

    // bound true keeps tables that have an app_id, false keeps those whose app_id is null or
    // absent, and null applies neither condition.
    if (p.getBound() != null) {
      var boundFilter = p.getBound() ?
          boundAppFilter()
          : appIdFilter(null);
      filter = combine(filter, boundFilter);
    }

    return filter;
  }

  /**
   * Closes with admin rights, so the order's key need not be on the table.
   */
  public void closeTable(Order order) throws ApiException {
    closeForUser(order.getTableId(), order, true);
  }

  public void closeForUser(Integer id, Order order, boolean adm) throws ApiException {
    // Uses the availability lookup, so a deleted table that is still BUSY can be closed. Any other
    // deleted or unknown id throws TableNotFoundException.
    var table = findAvailableById(id);
    if (table == null)
      throw new TableNotFoundException("table not found");

    // A non-admin caller acts only on a table that lists the order's key; otherwise the call does
    // nothing.
    if (!adm && !table.getCustomerServiceIds().contains(order.getKey()))
      return;

    // For example, keys [a] with order a release the table and store the released table's fields
    // and key list. Keys [a, b] only pull a, leaving [b].
    if (table.getCustomerServiceIds().size() == 1) {
      setCustomerServices(table.release());

      // Totem orders also mark the table's waves read for the closing app and seller, then send a
      // CLOSED event from the table.
      if (order.isTotem()) {

        new CustomerServiceWaveDao().markAllRead(table.getId(), order.getAppCloseId(), null, order.getSellerCloseId(), null);

        table.sendRequest(EventType.CLOSED.toString());
      }

    } else {
      removeCustomerService(table, order.getKey());
    }
  }

}
