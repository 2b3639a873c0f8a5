/*
 * Stores combos in the combos collection, keyed by string id. It supports lookups that include or
 * skip soft-deleted rows, a digits-only key lookup, a print-point projection, price list
 * replacement and bulk soft deletion, which sets a deleted_at timestamp.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.List;

import app.system.FormatUtils;
import core.invoice.model.Combo;
import core.data.model.pricing.PriceList2;
import org.bson.Document;
import org.bson.conversions.Bson;

public class ComboRepository extends BaseDao {

    private static final String COLLECTION_NAME = "combos";

    public ComboRepository() {
        super(COLLECTION_NAME);
    }

    public void save(Combo c) {
        Document dc = Document.parse(c.toJson(true));
        dc.putIfAbsent("_id", c.getId());

        collection.updateOne(
                idFilter(c.getId()),
                new Document("$set", dc),
                new UpdateOptions().upsert(true)
        );
    }

    public Combo findById(String id) {
        Document doc = collection.find(idFilter(id)).first();
        if (doc == null) {
            return null;
        }
        return (Combo) new Combo().fromJson2(doc.toJson());
    }

    public Combo findActiveById(String id) {
        // Both conditions are merged into one filter, so both must match. A missing deleted_at
        // field also matches null and counts as active.
        Document doc = collection.find(Updates.combine(idFilter(id), notDeleted())).first();
        if (doc == null) {
            return null;
        }
        return (Combo) new Combo().fromJson2(doc.toJson());
    }

    public Combo findByLookupKey(String keyString) {
        // Non-digit characters are dropped first, so the id must be stored in digit-only form to
        // be found.
        String key = FormatUtils.digitsOnly(keyString);
        Combo c = findById(key);
        if (!FormatUtils.isNull(c)) {
            c.setPriceLists(null);
        }
        return c;
    }


    public Combo findWithPrintPoints(String id) {
        // Only _id, printPoints, and the id and printPoints of each product are returned; the rest
        // of the Combo stays at its defaults.
        Document doc = collection.find(idFilter(id)).projection(Updates.combine(Filters.eq("printPoints", true), Filters.eq("products.id", true),
                Filters.eq("products.printPoints", true))).first();
        if (doc == null) {
            return null;
        }
        return (Combo) new Combo().fromJson2(doc.toJson());
    }


    public void updatePriceList(String comboId, PriceList2 list) {
        // These are three separate updates. The first drops any entry with the same price_list_id.
        // The second turns a null or missing price_lists into an empty array so $push has an array
        // to append to. The third pushes the new entry. For example, lists [A, B] updated with B'
        // become [A, B'].
        collection.updateOne(
                Updates.combine(idFilter(comboId), Filters.ne("price_lists", null)),
                Updates.pull("price_lists", Filters.eq("price_list_id", list.getPriceListId()))
        );

        collection.updateOne(
                Updates.combine(idFilter(comboId), Filters.eq("price_lists", null)),
                Updates.set("price_lists", new ArrayList<PriceList2>())
        );

        collection.updateOne(
                idFilter(comboId),
                Updates.push("price_lists", Document.parse(list.toJson4()))
        );
    }

    public void softDeleteAll(List<String> ids) {
        // Marks every combo whose _id is not in ids, including ones already deleted; an empty list
        // marks all combos.
        collection.updateMany(Filters.nin("_id", ids),
                new Document("$set", new Document("deleted_at", FormatUtils.nowDateTimeMillis())));
    }

    private Bson idFilter(String id) {
        return Filters.eq("_id", id);
    }

    private Bson notDeleted() {
        return Filters.eq("deleted_at", null);
    }


}
