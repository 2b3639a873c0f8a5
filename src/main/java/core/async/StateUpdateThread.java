package core.async;

import core.order.OrderSheet;
import core.data.model.order.PosOrder;
import core.sync.OrderManager;

public class StateUpdateThread extends Thread {

    private PosOrder sale;
    private OrderSheet document;

    public StateUpdateThread(PosOrder sale, OrderSheet document) {
        this.sale = sale;
        this.document = document;
    }

    @Override
    public void run() {
        OrderManager.pushPosOrder(sale);
    }
}
