/*
 * Binds DeliveryStatus entities to the "deliveryStatus" collection through TypedDao's generic
 * operations.
 */
package core.data.mongo;

import core.data.model.sales.DeliveryStatus;

public class DeliveryStatusDao extends TypedDao<DeliveryStatus> {

    public DeliveryStatusDao() {
        super("deliveryStatus");
    }

}
