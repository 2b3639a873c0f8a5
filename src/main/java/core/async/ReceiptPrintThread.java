/*
 * Handles a billing entry on a background thread. If the session has a terminal config, it may
 * open the cash drawer and may print a billing receipt, each controlled by its own POS setting,
 * and then it pushes the POS status for the entry's POS. printPos resolves the print point through
 * the app's redirect and returns an error Response when the point of sale, its print point id or
 * the print point is missing.
 */
package core.async;

import app.system.FormatUtils;
import core.application.Application;
import core.config.model.Terminal;
import core.data.model.pos.BillingEntry;
import core.data.model.pos.PointOfSale;
import core.printer.model.PrintPoint;
import core.data.mongo.AppDao;
import core.data.mongo.AppSessionDao;
import core.data.mongo.PointOfSaleRepository;
import core.drawer.CashDrawerOpener;
import core.messaging.Response;
import core.receipt.BillingReceipt;
import core.sync.OrderManager;

import java.net.Socket;

/**
 * Print thread for general POS billing.
 */
public class ReceiptPrintThread extends Thread {

    private final BillingEntry order;
    private boolean reprint;
    private Socket socket;
    private final Application printer;

    /**
     * Create a new thread with the billing entry to be processed.
     *
     * @param order the billing entry
     */
    public ReceiptPrintThread(BillingEntry order) {
        this.order = order;
        // The entry's app id is parsed to an Integer first; parseIntegerOrNull gives null for text
        // that is not a number.
        this.printer = new AppDao().findOrNew(FormatUtils.parseIntegerOrNull(order.getAppId()));
    }

    public BillingEntry getOrder() {
        return order;
    }

    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }

    public ReceiptPrintThread setSocket(Socket socket) {
        this.socket = socket;
        return this;
    }

    @Override
    public void run() {
        Terminal config = new AppSessionDao().findCurrent();
        // With no current config the thread ends at once, skipping the drawer, the receipt and the
        // push.
        if (config == null) {
            return;
        }
        if (config.getGeneralSetting().getPosSettings().isOpenCashCustomerBilling())
            new CashDrawerOpener(getOrder().getKey(), getOrder().getPosId()).setSocket(socket).start();

        if (config.getGeneralSetting().getPosSettings().isPrintCustomerBillingCoupon())
            printPos();
        // The push runs whether or not printing happened, and printPos's Response is not used
        // here.
        OrderManager.pushPosOrder(new PointOfSaleRepository().findPosStatus(getOrder().getPosId()));
    }

    /**
     * Print the given billing entry at the print point of its point of sale.
     */
    public Response printPos() {
        PointOfSale pointOfSale = getOrder().getPointOfSale();
        if (pointOfSale == null) {
            return new Response(400, "pos not found");
        }
        // The redirected id replaces the point of sale's print point id before the print point is
        // read.
        pointOfSale.setPrintPointId(printer.resolveRedirect(pointOfSale.getPrintPointId()));
        if (pointOfSale.getPrintPointId() == null || pointOfSale.getPrintPointId().isEmpty())
            return new Response(409, "PDV sem ponto de impressão configurado.");
        PrintPoint printPoint = pointOfSale.getPrintPoint();
        if (printPoint == null) {
            return new Response(400, "print point not found");
        }

        new BillingReceipt(printPoint, getOrder(), reprint, socket).execute();
        return new Response(200, "Imprimindo.");
    }

}
