/*
 * Reads payment methods from the paymentMethods collection. search lists methods without
 * deleted_at, ordered by _id, while findByType returns the first document of a given type.
 */
package core.data.mongo;

import core.kds.model.PageRequest;
import core.kds.model.PaymentMethodFilter;
import core.invoice.model.PaymentMethod;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import static com.mongodb.client.model.Filters.eq;

public class PaymentMethodDao extends TypedDao<PaymentMethod> implements Repository<PaymentMethod, PaymentMethodFilter> {

    public PaymentMethodDao() {
        super("paymentMethods");
    }

    @Override
    public List<PaymentMethod> search(PageRequest<PaymentMethodFilter> filter) {
        return search(filter, "_id");
    }

    public PaymentMethod findByType(String type) {
        // Unlike search, this lookup does not exclude deleted methods; it returns null when no
        // document has the type.
        Document first = collection.find(typeFilter(type)).first();
        if (first == null) {
            return null;
        }
        return new PaymentMethod().fromJson2(first.toJson());
    }

    protected Bson typeFilter(String type) {
        return eq("type", type);
    }

    @Override
    public Bson toFilter(PaymentMethodFilter filter) {
        // The PaymentMethodFilter is ignored; only the deletion check applies.
        return eq("deleted_at", null);
    }
}
