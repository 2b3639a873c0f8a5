/*
 * Reads and writes products in "products", keyed by _id, with deleted_at as a soft-delete marker.
 * Single lookups come with and without the deleted_at check. replacePriceList rewrites one entry
 * of a product's price_lists array, and softDeleteMissing marks the products that are absent from
 * a given id list. toFilter drives the paged search by codes or name, ordered by created_at.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import app.system.FormatUtils;
import core.invoice.model.Product;
import core.kds.model.ItemFilter;
import core.kds.model.PageRequest;
import core.data.model.pricing.PriceList2;

public class ProductDao extends BaseDao implements Repository<Product, ItemFilter> {

    private static final String collectionName5 = "products";

    public ProductDao() {
        super(collectionName5);
    }

    /**
     * Upserts by _id. The JSON fields are $set over the stored ones, and _id is filled from the
     * product id when the JSON lacks it.
     */
    public void save(Product product) {
        final Document document = Document.parse(product.toJsonFormatted(true));
        document.putIfAbsent("_id", product.getId());
        collection.updateOne(
                byId(product.getId()),
                new Document("$set", document),
                new UpdateOptions().upsert(true)
        );
    }

    /**
     * Ignores deleted_at, so soft-deleted products are returned too.
     */
    public Product findById(String productId) {
        final Document document = collection.find(byId(productId)).first();
        if (document == null) {
            return null;
        }
        return (Product) new Product().fromJson2(document.toJson());
    }

    public Product findActiveById(String productId) {
        final Document document = collection.find(
                Updates.combine(
                        byId(productId),
                        notDeleted()
                )
        ).first();
        if (document == null) {
            return null;
        }
        return (Product) new Product().fromJson2(document.toJson());
    }

    public Product findActiveByCode(String code) {
        final Document document = collection.find(
                Updates.combine(
                        byCode(code),
                        notDeleted()
                )
        ).first();
        if (document == null) {
            return null;
        }
        return (Product) new Product().fromJson2(document.toJson());
    }

    /**
     * The code goes through FormatUtils.digitsOnly before the _id lookup. deleted_at is cleared
     * only on the returned object, not in the stored document.
     */
    public Product findForEdit(String code) {
        final Product product = findById(FormatUtils.digitsOnly(code));
        if (!FormatUtils.isNull(product)) {
            product.setDeletedAt(null);
        }
        return product;
    }

    /**
     * The projection {printPoints: true} loads only printPoints and _id, so the other fields of
     * the returned product stay unset.
     */
    public Product findPrintPoints(String productId) {
        final Document document = collection.find(byId(productId))
                .projection(Filters.eq("printPoints", true))
                .first();
        if (document == null) {
            return null;
        }
        return (Product) new Product().fromJson2(document.toJson());
    }

    /**
     * The three updates run in this order: drop any entry with the same price_list_id, turn a null
     * or missing price_lists into an empty array, then push the new entry. Without the first step
     * the array would gain a duplicate entry, and without the second, $push fails on a null field.
     */
    public void replacePriceList(String productId, PriceList2 priceList) {
        collection.updateOne(
                Updates.combine(
                        byId(productId),
                        Filters.ne("price_lists", null)
                ),
                Updates.pull("price_lists", Filters.eq("price_list_id", priceList.getPriceListId()))
        );
        collection.updateOne(
                Updates.combine(
                        byId(productId),
                        Filters.eq("price_lists", null)
                ),
                Updates.set("price_lists", new ArrayList<>())
        );
        collection.updateOne(byId(productId),
                Updates.push("price_lists", Document.parse(priceList.toJson4()))
        );
    }

    /**
     * Every product whose _id is not in oldCodes gets deleted_at set to now, including ones
     * already deleted. An empty list marks the whole collection.
     */
    public void softDeleteMissing(List<String> oldCodes) {
        collection.updateMany(
                Filters.nin("_id", oldCodes),
                new Document("$set",
                        new Document("deleted_at", FormatUtils.nowDateTimeMillis())
                )
        );
    }

    private Bson byCode(String productId) {
        return Filters.eq("code", productId);
    }

    private Bson byId(String productId) {
        return Filters.eq("_id", productId);
    }

    private Bson notDeleted() {
        return Filters.eq("deleted_at", null);
    }

    public Bson availableForSale() {
        return Filters.eq("available_for_sale", true);
    }

    // spaces match anything, non-ASCII characters match any single character
    private Bson nameRegex(String name) {
        return Filters.regex("name", FormatUtils.toAccentInsensitiveRegex(name), "i");
    }

    /**
     * With a null filter or no codes, only non-deleted products available for sale match.
     * Otherwise each code is tried both as an exact code and as a name pattern. For example, codes
     * ["12", "cafe"] match code 12 or cafe, or a name matching either pattern.
     */
    @Override
    public Bson toFilter(ItemFilter filter) {
        final Bson default_ = Updates.combine(notDeleted(), availableForSale());
        if (FormatUtils.isNull(filter)) {
            return default_;
        } else if (filter.getCodes().isEmpty()) {
            return default_;
        }
        final List<Bson> bsons = new ArrayList<>();
        bsons.add(Filters.in("code", filter.getCodes()));
        filter.getCodes().forEach(it -> bsons.add(nameRegex(it)));
        return Updates.combine(default_, Filters.or(bsons));
    }

    @Override
    public List<Product> search(PageRequest<ItemFilter> p) {
        return search(p, "created_at");
    }
}
