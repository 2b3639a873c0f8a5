/*
 * Reads the delivery receipt settings from "deliveryConfig", treating the collection's first
 * document as the configuration and returning null when the collection is empty.
 */
package core.data.mongo;

import org.bson.Document;

import core.model2.ReceiptSettings;

public class DeliveryConfigDao extends TypedDao<ReceiptSettings> {

    public DeliveryConfigDao() {
        super("deliveryConfig");
    }

    public ReceiptSettings findConfig() {
        Document document = collection.find().first();
        if (document == null) {
            return null;
        }
        return new ReceiptSettings().fromJson2(document.toJson());
    }

}
