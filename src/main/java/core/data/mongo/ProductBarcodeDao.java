/*
 * Looks up product references by barcode in "productBarcode", skipping documents with deleted_at
 * set. createCodeIndex adds an ascending index on code that supports these lookups.
 */
package core.data.mongo;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Updates;

import org.bson.Document;
import org.bson.conversions.Bson;

import core.invoice.model.ProductReference;
import exceptions.NotFoundException;

public class ProductBarcodeDao extends TypedDao<ProductReference> {

    public ProductBarcodeDao() {
        super("productBarcode");
    }

    public void createCodeIndex() {
        collection.createIndex(
                Indexes.ascending("code")
        );
    }

    /**
     * When several non-deleted documents share a code, only the first match is used.
     */
    public ProductReference findByCode(String code) {
        final Document document = getCollection().find(
                Updates.combine(
                        byCode(code),
                        notDeleted()
                )
        ).first();
        if (document == null) {
            return null;
        }
        // A document that fails parseOrThrow has its stack trace printed and is treated like a
        // missing one, so null is returned.
        try {
            return new ProductReference().parseOrThrow(document.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Throws NotFoundException both when no active barcode exists and when its document could not
     * be parsed.
     */
    public ProductReference requireByCode(String code) throws NotFoundException {
        final ProductReference productReference = findByCode(code);
        if (productReference == null) {
            throw new NotFoundException("product");
        }
        return productReference;
    }

    private Bson byCode(String code) {
        return Filters.eq("code", code);
    }

    private Bson notDeleted() {
        return Filters.eq("deleted_at", null);
    }
}
