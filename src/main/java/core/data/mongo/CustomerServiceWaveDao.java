/*
 * Stores order-read waves in "customerServiceWaves", keyed by the wave key, with read_at null
 * meaning unread. Waves are upserted whole and later marked read one at a time, per order or per
 * table, all through the shared readUpdate, which also refreshes updated_at. Listing goes through
 * the Repository search, with toFilter choosing unread, read or all waves. purgeOldReads deletes
 * waves read more than a day ago.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.util.Calendar;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import core.kds.model.OpenedFilter;
import core.kds.model.PageRequest;
import core.order.Order;
import core.order.OrderRead;
import app.system.FormatUtils;

public class CustomerServiceWaveDao extends BaseDao implements Repository<OrderRead, OpenedFilter> {
    private static final String COLLECTION = "customerServiceWaves";

    public CustomerServiceWaveDao() {
        super(COLLECTION);
    }

    public void upsertWave(OrderRead read) {
        // Fields present in the JSON overwrite the stored wave, and upsert creates the wave when
        // its key is new.
        Document document = Document.parse(read.toJson4());
        document.putIfAbsent("_id", read.getKey());

        collection.updateOne(idFilter(read.getKey()), new Document("$set", document), new UpdateOptions().upsert(true));
    }

    public boolean existsById(String id) {
        return collection.find(Updates.combine(idFilter(id))).limit(1).iterator().hasNext();
    }

    public boolean hasUnreadForTable(Integer tableId) {
        // True as soon as any unread wave of the table exists; limit(1) stops at the first.
        return collection.find(Updates.combine(tableIdFilter(tableId), unreadFilter())).limit(1).iterator().hasNext();
    }

    public boolean hasUnreadForTableAndCode(Integer tableId, String code) {
        // The code is normalized the same way as the stored normalize_code before comparing.
        return collection.find(Updates.combine(tableIdFilter(tableId), normalizeCodeFilter(code), unreadFilter())).limit(1).iterator().hasNext();
    }

    public void updateWave(OrderRead read) {
        collection.updateOne(idFilter(read.getKey()), readUpdate(read.getAppReadId(), read.getAppReadName(), read.getSellerReadId(), read.getSellerReadName(), read.getReadAt()));
    }

    public void updateReadStatus(Order order) {
        // Only this order's unread waves change. A canceled order records the cancelling seller id
        // as app_read_id with a null seller; otherwise the closing app and seller are recorded.
        // Names are null and read_at is the order's updated_at.
        collection.updateMany(Filters.and(customerServiceIdFilter(order.getKey()), unreadFilter()), readUpdate(
                order.isCanceled() ? order.getSellerCancelId() : order.getAppCloseId(),
                null,
                order.isCanceled() ? null : order.getSellerCloseId(),
                null,
                order.getUpdatedAt()
        ));
    }

    public void markAllRead(Integer tableId, Integer appReadId, String appReadName, Integer sellerReadId, String sellerReadName) {
        collection.updateMany(Filters.and(tableIdFilter(tableId), unreadFilter()), readUpdate(appReadId, appReadName, sellerReadId, sellerReadName, FormatUtils.nowDateTimeMillis()));
    }

    public OrderRead findById(String id) {
        Document document = collection.find(Updates.combine(idFilter(id))).first();
        if (document == null) {
            return null;
        }
        return new OrderRead().fromJson2(document.toJson());
    }

    private Bson idFilter(String id) {
        return Filters.eq("_id", id);
    }

    private Bson tableIdFilter(Integer tableId) {
        return Filters.eq("table_id", tableId);
    }

    private Bson normalizeCodeFilter(String code) {
        return Filters.eq("normalize_code", FormatUtils.normalizeKey(code));
    }

    private Bson customerServiceIdFilter(String customerServiceId) {
        return Filters.eq("customer_service_id", customerServiceId);
    }

    private Bson unreadFilter() {
        return Filters.eq("read_at", null);
    }

    private Bson readFilter() {
        return Filters.ne("read_at", null);
    }

    /**
     * All six fields are always set, so null arguments overwrite stored values with null.
     */
    public Bson readUpdate(Integer appReadId, String appReadName, Integer sellerReadId, String sellerReadName, String readAt) {
        return Updates.combine(
                Updates.set("app_read_id", appReadId),
                Updates.set("app_read_name", appReadName),
                Updates.set("seller_read_id", sellerReadId),
                Updates.set("seller_read_name", sellerReadName),
                Updates.set("read_at", readAt),
                Updates.set("updated_at", FormatUtils.nowDateTimeMillis())
        );
    }

    @Override
    public List<OrderRead> search(PageRequest<OpenedFilter> filter) {
        // Delegates to the Repository search, passing "updated_at" as the field name.
        return search(filter, "updated_at");
    }

    @Override
    public Bson toFilter(OpenedFilter filter) {
        // With no opened value there is no restriction: the empty document matches every wave.
        if (filter.getOpened() == null) {
            return new Document();
        }
        return filter.getOpened() ? unreadFilter() : readFilter();
    }

    public void purgeOldReads() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        // Only waves read more than a day ago are removed; unread waves have a null read_at, which
        // a $lt against a string doesn't match.
        collection.deleteMany(Filters.lt("read_at", FormatUtils.formatDateTimeMillis(calendar.getTime())));
    }

}
