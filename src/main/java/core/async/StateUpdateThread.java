/*
 * Pushes the given order to OrderManager as a customer-service update on a separate thread.
 */
package core.async;

import core.order.OrderSheet;
import core.order.Order;
import core.sync.OrderManager;

public class StateUpdateThread extends Thread {

    private Order sale;
    private OrderSheet document;

    public StateUpdateThread(Order sale, OrderSheet document) {
        this.sale = sale;
        this.document = document;
    }

    @Override
    public void run() {
        OrderManager.pushCustomerService(sale);
    }
}
