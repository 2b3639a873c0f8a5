/*
 * Reads the Pix configuration from the pixConfig collection by the key that a newly built
 * PaymentKeyRecord carries, returning null when no such document exists.
 */
package core.data.mongo;

import core.model2.PaymentKeyRecord;

import org.bson.Document;

public class PixConfigDao extends TypedDao<PaymentKeyRecord> {

    public PixConfigDao() {
        super("pixConfig");
    }

    public PaymentKeyRecord findConfig() {
        Document document = collection.find(idFilter(new PaymentKeyRecord().getKey())).first();
        if (document == null) {
            return null;
        }
        return new PaymentKeyRecord().fromJson2(document.toJson());
    }
}
