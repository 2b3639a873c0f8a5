/*
 * Stores terminal device records in configSat, keyed by device key, and finds a device by either
 * that key or its assigned sat_id. Paging search excludes soft-deleted devices and ignores the
 * filter's contents, and upsert2 routes through save.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.util.List;

import app.system.FormatUtils;
import core.kds.model.PageRequest;
import core.kds.model.SatConfigFilter;
import core.model.JsonModel;
import core.request.TerminalDevice;
import org.bson.Document;
import org.bson.conversions.Bson;

public class SatConfigRepository extends TypedDao<TerminalDevice> implements Repository<TerminalDevice, SatConfigFilter> {

    private static final String COLLECTION_NAME = "configSat";

    public SatConfigRepository() {
        super(COLLECTION_NAME);
    }

    public void save(TerminalDevice dev) {
        Document dc = Document.parse(dev.toJson4());
        // The key serves as _id unless the device JSON already carries one; the upsert creates the
        // document when it is absent.
        dc.putIfAbsent("_id", dev.getKey());

        collection.updateOne(
                idFilter(dev.getKey()),
                new Document("$set", dc),
                new UpdateOptions().upsert(true)
        );
    }

    private Bson idFilter(String id) {
        return Filters.eq("_id", id);
    }
    private Bson satFilter(String id) {
        return Filters.eq("sat_id", id);
    }

    private Bson notDeleted() {
        return Filters.eq("deleted_at", null);
    }


    public void updateSatId(String key, String satId) {
        // There is no upsert, so nothing changes when no device has this key; updated_at is
        // refreshed along with sat_id.
        collection.findOneAndUpdate(idFilter(key), Updates.combine(Updates.set("sat_id", satId), Updates.set("updated_at",
                FormatUtils.nowDateTimeMillis())));
    }

    public TerminalDevice findBySatOrId(String value){
        // Matches a device whose _id or sat_id equals value. If different devices match on each
        // field, whichever comes first is returned.
        Document doc = collection.find(Filters.or(idFilter(value), satFilter(value))).first();
        if (doc == null) {
            return null;
        }
        return (TerminalDevice) new TerminalDevice().fromJson2(doc.toJson());
    }

    @Override
    public List<TerminalDevice> search(PageRequest<SatConfigFilter> search) {
        return search(search, "created_at");
    }

    @Override
    public Bson toFilter(SatConfigFilter filter) {
        return notDeleted();
    }

    @Override
    public void upsert2(TerminalDevice object) {
        save((TerminalDevice) object);
    }

}
