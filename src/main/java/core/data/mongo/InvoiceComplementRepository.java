/*
 * Reads and pages fiscal invoice documents in the invoiceComplement collection, leaving out
 * records whose cancellation_date is set. Both single lookups build a filter, take the first match
 * and map its JSON into a FiscalInvoice, returning null when nothing matches. Paged search goes
 * through the inherited search, ordered by created_at.
 */
package core.data.mongo;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import core.invoice.model.FiscalInvoice;
import core.kds.model.PageRequest;
import core.kds.model.PlainFilter;

import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Updates.combine;

public class InvoiceComplementRepository extends TypedDao<FiscalInvoice> implements Repository<FiscalInvoice, PlainFilter> {

    public InvoiceComplementRepository() {
        super("invoiceComplement");
    }

    /**
     * eq with null matches documents where cancellation_date is null or absent, so only
     * non-cancelled invoices pass.
     */
    private Bson cancellationFilter() {
        return eq("cancellation_date", null);
    }

    private Bson additionalInfoFilter(String value) {
        return eq("additional_information", value);
    }

    public FiscalInvoice findByKey(String key) {
        final Document d = collection.find(combine(idFilter(key), cancellationFilter())).first();
        if (d == null) return null;

        return (FiscalInvoice) new FiscalInvoice().fromJson2(d.toJson());
    }

    public FiscalInvoice findByAdditionalInformation(String value) {
        final Document d = collection.find(combine(additionalInfoFilter(value), cancellationFilter())).first();
        if (d == null) return null;

        return (FiscalInvoice) new FiscalInvoice().fromJson2(d.toJson());
    }

    @Override
    public List<FiscalInvoice> search(PageRequest<PlainFilter> request) {
        return search(request, "created_at");
    }

    @Override
    public Bson toFilter(PlainFilter filter) {
        // An empty document matches every record, so the PlainFilter contents have no effect on
        // search.
        return new Document();
    }
}
