/*
 * Stores order sheet check history in the orderSheetCheckHistory collection. Repository.search
 * returns every entry ordered by created_at, and deleteOld removes entries whose created_at is
 * more than three days before now.
 */
package core.data.mongo;

import core.kds.model.PageRequest;
import core.kds.model.VoidFilter;
import core.order.OrderSheetCheckHistory;

import java.util.Calendar;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Filters.lt;
import static com.mongodb.client.model.Updates.combine;
import static app.system.FormatUtils.formatDateTimeMillis;

public class OrderSheetCheckHistoryDao extends TypedDao<OrderSheetCheckHistory> implements Repository<OrderSheetCheckHistory, VoidFilter> {

    public OrderSheetCheckHistoryDao() {
        super("orderSheetCheckHistory");
    }

    @Override
    public List<OrderSheetCheckHistory> search(PageRequest<VoidFilter> request) {
        return search(request, "created_at");
    }

    @Override
    public Bson toFilter(VoidFilter filter) {
        // An empty document matches every entry, so the VoidFilter adds no conditions.
        Bson result = new Document();
        return result;
    }

    public void deleteOld() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, (-3));
        // created_at is compared with the cutoff as formatted by formatDateTimeMillis, so stored
        // values must use that same format for the comparison to hold.
        collection.deleteMany(combine(lt("created_at", formatDateTimeMillis(calendar.getTime()))));
    }
}
