/*
 * Maintains the "searchIndex" catalog collection used for item search, keyed by _id. Items are
 * upserted with save or upsert2, and price lists are replaced per item with the same three-step
 * update that products use. softDeleteMissing marks the items absent from a given id list.
 * toFilter builds the filter for paged searches sorted by name_order, which createNameIndex
 * indexes, and categoryIds collects the distinct category ids in use.
 */
package core.data.mongo;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;

import app.system.FormatUtils;
import app.system.JsonUtils;
import core.model.JsonModel;
import core.invoice.model.CatalogItem;
import core.kds.model.PageRequest;
import core.kds.model.SearchItemFilter;
import core.data.model.pricing.PriceList2;
import exceptions.NotFoundException;

public class SearchIndexDao extends TypedDao<CatalogItem> implements Repository<CatalogItem, SearchItemFilter> {

    private static final String collectionName6 = "searchIndex";

    public SearchIndexDao() {
        super(collectionName6);
    }

    /**
     * Upserts by _id, filling _id from the item id when the JSON lacks it. Stored fields that are
     * absent from the JSON are kept.
     */
    public void save(CatalogItem catalogItem) {
        final Document document = Document.parse(catalogItem.toJson());
        document.putIfAbsent("_id", catalogItem.getId());
        getCollection().updateOne(
                byId(catalogItem.getId()),
                new Document("$set", document),
                new UpdateOptions().upsert(true)
        );
    }

    public void createNameIndex() {
        collection.createIndex(Indexes.ascending("name_order"));
    }

    /**
     * Looks the item up by its code rather than its _id, ignoring letter case and including
     * deleted or unavailable items. The first match wins.
     */
    public CatalogItem findOrThrow(String id) throws NotFoundException {
        Document document = collection.find(codeRegex(id)).first();
        if (document == null) {
            throw new NotFoundException("item");
        }
        return (CatalogItem) new CatalogItem().fromJson2(document.toJson());
    }

    /**
     * The order is pull, then null-to-empty-array, then push. This keeps one entry per
     * price_list_id and lets $push work on items whose price_lists was null.
     */
    public void replacePriceList(String itemId, PriceList2 priceList) {
        collection.updateOne(
                Updates.combine(
                        byId(itemId),
                        Filters.ne("price_lists", null)
                ),
                Updates.pull("price_lists", Filters.eq("price_list_id", priceList.getPriceListId()))
        );
        collection.updateOne(
                Updates.combine(
                        byId(itemId),
                        Filters.eq("price_lists", null)
                ),
                Updates.set("price_lists", new ArrayList<>())
        );
        collection.updateOne(
                byId(itemId),
                Updates.push("price_lists", Document.parse(priceList.toJson4()))
        );
    }

    /**
     * An empty oldCodes list marks every item as deleted, and items that are already deleted get a
     * new timestamp.
     */
    public void softDeleteMissing(List<String> oldCodes) {
        collection.updateMany(
                Filters.nin("_id", oldCodes),
                new Document("$set",
                        new Document("deleted_at", FormatUtils.nowDateTimeMillis())
                )
        );
    }

    // exact, case-insensitive code match
    private Bson codeRegex(String text) {
        // Pattern.quote makes the text literal, so "a.b" matches code "A.B" but not "axb". A null
        // argument becomes the text "null".
        return Filters.regex("code", "^" + Pattern.quote(String.valueOf(text)) + "$", "i");
    }

    // spaces match anything, non-ASCII characters match any single character
    private Bson nameRegex(String name) {
        return Filters.regex("name", FormatUtils.toAccentInsensitiveRegex(name), "i");
    }

    private Bson byId(String itemId) {
        return Filters.eq("_id", itemId);
    }

    private Bson availableForSale() {
        return Filters.eq("available_for_sale", true);
    }

    private Bson notDeleted() {
        return Filters.eq("deleted_at", null);
    }

    /**
     * Groups all items with a non-null category_id into one document holding the distinct values.
     * An empty match gives no document and therefore an empty list. $addToSet does not define the
     * order of the ids.
     */
    public List<String> categoryIds() {
        final Document document = getCollection().aggregate(
                Arrays.asList(
                        Aggregates.match(
                                Filters.ne("category_id", null)
                        ),
                        Aggregates.group(
                                null,
                                Accumulators.addToSet("categoryIds", "$category_id")
                        )
                )
        ).first();
        if (document == null) {
            return new ArrayList<>();
        }
        final JsonObject jsonObject = FormatUtils.parseJsonObject(document.toJson());
        if (!jsonObject.has("categoryIds")) {
            return new ArrayList<>();
        }
        return JsonUtils.gson.fromJson(
                jsonObject.getAsJsonArray("categoryIds").toString(),
                (new TypeToken<List<String>>(){}).getType()
        );
    }

    @Override
    public Bson toFilter(SearchItemFilter filter) {
        Bson _filter;
        // With a null filter, only available, non-deleted items match.
        if (!FormatUtils.isNull(filter) && filter.isIgnoreAvailableForSale()) {
            _filter = Filters.and(notDeleted());
        } else {
            _filter = Filters.and(availableForSale(), notDeleted());
        }
        if (filter == null) {
            return _filter;
        }
        // A search text matches either a whole code or a name pattern.
        if (filter.getName() != null && !filter.getName().isEmpty()) {
            _filter = Filters.and(_filter, Filters.or(
                    codeRegex(filter.getName()),
                    nameRegex(filter.getName())
            ));
        }
        if (filter.getCategoryId() != null && !filter.getCategoryId().isEmpty()) {
            _filter = Filters.and(_filter, Filters.eq("category_id", filter.getCategoryId()));
        }
        if (!FormatUtils.isNull(filter.getTapItemFlag())) {
            // The flag is applied as "not equal to its negation". So true also keeps items where
            // tap_flg_item is missing or null, while false keeps items where it is false or
            // missing.
            _filter = Filters.and(_filter, Filters.ne("tap_flg_item", !filter.getTapItemFlag()));
        }
        if (!FormatUtils.isNull(filter.getTapBeerFlag())) {
            _filter = Filters.and(_filter, Filters.ne("tap_flg_beer", !filter.getTapBeerFlag()));
        }
        if (!filter.getIds().isEmpty()) {
            _filter = Filters.and(_filter, Filters.in("_id", filter.getIds()));
        }
        // validity_amount must be a number above 0, so items without the field are excluded.
        if (filter.isWithValidityAmount()) {
            _filter = Filters.and(_filter, Filters.gt("validity_amount", 0));
        }
        return _filter;
    }

    @Override
    public List<CatalogItem> search(PageRequest<SearchItemFilter> p) {
        return search(p, "name_order");
    }

    @Override
    public void upsert2(CatalogItem model) {
        save((CatalogItem) model);
    }
}
