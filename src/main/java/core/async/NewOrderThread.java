/*
 * On a background thread, adds a new order to the turnstile queue when a terminal exists, sends a
 * NEW update through the order for the session, then pushes the customer-service state.
 */
package core.async;

import core.connection.Connection;
import core.order.Order;
import core.enums.EventType;
import core.sync.OrderManager;
import core.turnstile.TurnstileManager;

public class NewOrderThread extends Thread {

    private final Order sale;
    private final Connection session;

    public NewOrderThread(Order sale, Connection session) {
        this.sale = sale;
        this.session = session;
    }

    @Override
    public void run() {
        checkNewQueue();
        markNew();
        OrderManager.pushCustomerService(sale);
    }

    public void markNew() {
        this.sale.sendUpdate(this.session.getId(), EventType.NEW.toString());
    }

    public void checkNewQueue() {
        if (!TurnstileManager.hasTerminal())
            return;
        TurnstileManager.addEntry(sale);
    }
}
