/*
 * Cancels a sale's item on its own thread. cancelItem first runs checkItemPrint, which may pass
 * the sale's split products through ProductService.takeAllFromStock and export the result to a
 * file. It then appends a CANCELED history entry to the matching active kitchen-display order,
 * stores and broadcasts that order, and run pushes the sale and its POS status. Any failure in
 * cancelItem is printed and swallowed, so the pushes and the integration notice still happen.
 */
package core.async;

import app.system.FormatUtils;
import core.connection.Connection;
import core.config.model.Terminal;
import core.invoice.model.Sale;
import core.order2.OrderStatusHistory;
import core.model.stock.ProductStock;
import core.data.mongo.AppSessionDao;
import core.data.mongo.KdsRepository;
import core.service.ProductService;
import core.enums.EventType;
import core.jobs.api.KdsStoreJob;
import core.queue.JobSubmitter;
import core.sync.OrderManager;
import core.sync.runner.ThrowingJob;
import core.integration2.IntegrationProvider;

public class CancelItemThread extends Thread {

    private final Sale sale;
    private final Connection session;
    private final Terminal config;
    private final boolean reprint;

    public CancelItemThread(Sale sale, boolean reprint, Connection session) {
        this.sale = sale;
        this.session = session;
        // The terminal config is read once, when the thread is built; checkItemPrint accepts a
        // null result and then skips the stock step.
        this.config = new AppSessionDao().findCurrent();
        this.reprint = reprint;
    }

    @Override
    public void run() {
        cancelItem();
        OrderManager.pushSale(sale);
        OrderManager.pushPosOrder(sale.getPosStatusDetailInfo());
        IntegrationProvider.notifySalesAsync(sale);
    }

    public void cancelItem() {
        try {
            checkItemPrint();
            ThrowingJob.run(() -> {
                OrderStatusHistory history = new OrderStatusHistory();
                history.setStatus("CANCELED");
                // A seller id that is not numeric throws NumberFormatException here, before
                // anything is stored.
                history.setSellerId(Integer.parseInt(sale.getCanceled().getSellerId()));
                history.setJustification(sale.getCanceled().getJustification());
                KdsRepository kdsRepository = new KdsRepository();
                core.order2.Order kdsOrder = kdsRepository.findByOriginId(sale.getKey());
                // An inactive kitchen order is left unchanged, and nothing is stored or sent for
                // it.
                if (!kdsOrder.isActive()) return;
                // refreshCreatedAt stamps the history and returns it, so the same timestamp is
                // stored here and set as updatedAt below.
                kdsRepository.appendHistoryAndStatus(sale.getKey(), history.refreshCreatedAt());
                // The in-memory order is updated to match the stored one, so the job snapshot and
                // the event both carry the cancel.
                kdsOrder.getHistory().add(history);
                kdsOrder.setStatus(history.getStatus());
                kdsOrder.setUpdatedAt(history.getCreatedAt());
                new JobSubmitter(new KdsStoreJob(kdsOrder.getKey(), kdsOrder.toJson4()), "pos");
                kdsOrder.sendEvent(this.session.getId(), EventType.CANCELED);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkItemPrint() {
        if (FormatUtils.isNull(config) || !config.getGeneralSetting().getPosSettings().isStockRestrictionActive())
            return;
        // The stock step runs only for a sale that is not a reprint; with reprint true it is
        // skipped.
        if (!(sale.isSale() && !reprint))
            return;
        ProductService productService = new ProductService();
        new ProductStock().exportToFile(null, productService.takeAllFromStock(sale.getSplitProducts()));
    }
}
