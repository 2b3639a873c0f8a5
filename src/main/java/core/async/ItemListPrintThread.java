/*
 * Prints an order sheet's items at their print points through the BaseOrderPrintThread flow and,
 * when KDS is active, also stores the sheet as a kitchen order. The constructor prepares the items
 * first. It drops canceled lines unless the whole sheet is canceled, resolves the attendance print
 * point through the store's redirect, and gives that point to any item that has none. run copies
 * the sheet before printing and builds the kitchen order from that copy.
 */
package core.async;

import app.system.FormatUtils;
import core.config.model.Terminal;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.order.Order;
import core.order.OrderSheet;
import core.printer.model.PrintPoint;
import core.beerpass.net.PosSettings;
import core.data.mongo.AppDao;
import core.data.mongo.AppSessionDao;
import core.data.mongo.KdsRepository;
import core.receipt.ServiceOrderReceipt;
import core.sync.OrderManager;

import java.net.Socket;
import java.util.List;

public class ItemListPrintThread extends BaseOrderPrintThread {

    private final OrderSheet order;
    private Order sale;
    private final Terminal config;
    private Socket socket;

    public ItemListPrintThread(Order sale, OrderSheet order) {
        // The delegating constructor runs prepareItems before sale is set, so prepareItems must
        // not read sale.
        this(order);
        this.sale = sale;
    }

    public ItemListPrintThread(OrderSheet order) {
        this.order = order;
        this.config = new AppSessionDao().findCurrent();
        // storeConfig is an inherited field; it must be set before prepareItems, which resolves
        // the redirect through it.
        this.storeConfig = new AppDao().findOrNew(order.getAppId());
        this.prepareItems();
    }

    public ItemListPrintThread setSocket(Socket socket) {
        this.socket = socket;
        return this;
    }

    @Override
    void printOrder(PrintPoint printPoint, List<Product> items, List<Combo> complements) {
        new ServiceOrderReceipt(this.config, printPoint, order, items, complements, forcePrint, socket).execute();
    }

    @Override
    List<Product> getItems() {
        return order.getProducts();
    }

    @Override
    List<Combo> getComplements() {
        return order.getCombos();
    }

    @Override
    public void run() {
        // The copy is taken before printPending runs, so the kitchen order is built from the sheet
        // as it was before printing.
        OrderSheet orderCopy = (OrderSheet) this.order.copy();
        printPending();
        if (orderCopy.isOpen()) {
            PosSettings settings = this.config.getGeneralOptions();
            if (settings.isKdsActive()) {
                core.order2.Order order2 = new core.order2.Order().fillFromServiceOrder(orderCopy, sale).initialize();
                // The order is saved when it is not null and either KDS mode is off or the order
                // has items; with isKds true and no items, nothing is saved.
                if (!FormatUtils.isNull(order2) && (!settings.isKds() || order2.hasItems())) {
                    new KdsRepository().saveOrder(order2);
                    order2.sendStatusEvent(null);
                }
            }
        }
        // sale is null when the one-argument constructor was used, and then no push happens.
        if (!FormatUtils.isNull(sale))
            OrderManager.pushCustomerService(this.sale);
    }

    private void prepareItems() {
        // A canceled sheet keeps its canceled lines; otherwise lines with a cancel time are
        // removed before printing.
        if (!order.isCanceled()) {
            getItems().removeIf(item -> item.getCanceledAt() != null);
            getComplements().removeIf(combo -> combo.getCanceledAt() != null);
        }
        PosSettings settings = this.config.getGeneralSetting().getPosSettings();
        // The resolved redirect is written back into the session's settings object, so later reads
        // of it see the redirected id.
        settings.setPrintPointAttendanceId(storeConfig.resolveRedirect(settings.getPrintPointAttendanceId()));
        if (!settings.isAttendancePrint() || settings.getPrintPointAttendanceId() == null)
            return;
        getItems().forEach(item -> {
            // Only items with an empty print-point list get the attendance point; items that
            // already have points keep them.
            if (item.getPrintPoints().isEmpty())
                item.getPrintPoints().add(settings.getPrintPointAttendanceId());
        });
        getComplements().forEach(combo -> {
            // A combo that has its own print points is left alone; otherwise each of its products
            // that has no point gets the attendance point, but the combo itself does not.
            if (combo.getPrintPoints().isEmpty())
                combo.getProducts().forEach(item -> {
                    if (item.getPrintPoints().isEmpty())
                        item.getPrintPoints().add(settings.getPrintPointAttendanceId());
                });
        });
    }

}
