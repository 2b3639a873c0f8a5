/*
 * Serves paged searches over "productStockBalance", ordered by updated_at and narrowed to an
 * optional updated_at window.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.conversions.Bson;

import app.system.FormatUtils;
import core.kds.model.PageRequest;
import core.kds.model.UpdatedRangeFilter;
import core.model.stock.ProductStock;

public class ProductStockBalanceDao extends TypedDao<ProductStock>
        implements Repository<ProductStock, UpdatedRangeFilter> {

    public ProductStockBalanceDao() {
        super("productStockBalance");
    }

    private Bson notDeleted() {
        return Filters.eq("deleted_at", null);
    }

    @Override
    public List<ProductStock> search(PageRequest<UpdatedRangeFilter> p) {
        return search(p, "updated_at");
    }

    /**
     * The filter must not be null. Each given bound is millisecond text converted with
     * FormatUtils.timestampMillisToText and applied inclusively. With neither bound, the empty
     * document matches every record, deleted ones included.
     */
    @Override
    public Bson toFilter(UpdatedRangeFilter filter) {
        final List<Bson> list = new ArrayList<>();
        // For example, when only updatedFrom is set, the result is updated_at >= that instant with
        // no upper limit.
        if (!FormatUtils.isEmptyText(filter.getUpdatedFrom())) {
            list.add(Filters.gte(
                    "updated_at",
                    FormatUtils.timestampMillisToText(filter.getUpdatedFrom()))
            );
        }
        if (!FormatUtils.isEmptyText(filter.getUpdatedTo())) {
            list.add(Filters.lte(
                    "updated_at",
                    FormatUtils.timestampMillisToText(filter.getUpdatedTo())
            ));
        }
        if (list.isEmpty()) {
            return new BsonDocument();
        }
        return Filters.and(list);
    }
}
