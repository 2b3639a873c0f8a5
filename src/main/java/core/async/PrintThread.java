/*
 * Handles a customer credit entry on a background thread. If the session has a terminal config, it
 * may open the cash drawer and may print a credit coupon at the print point of the point of sale,
 * each controlled by its own POS setting. It then pushes the POS status for the credit's POS,
 * loaded fresh from the repository. printPos stores the redirected print point id on the point of
 * sale and returns an error Response at the first missing piece.
 */
package core.async;

import core.application.Application;
import core.config.model.Terminal;
import core.data.model.customer.CustomerCredit;
import core.data.model.pos.PointOfSale;
import core.printer.model.PrintPoint;
import core.data.mongo.AppDao;
import core.data.mongo.AppSessionDao;
import core.data.mongo.PointOfSaleRepository;
import core.drawer.CashDrawerOpener;
import core.messaging.Response;
import core.receipt.CustomerCreditReceipt;
import core.sync.OrderManager;

import java.net.Socket;

/**
 * Print thread for customer credit entries.
 */
public class PrintThread extends Thread {

    private CustomerCredit order;
    private boolean reprint;
    private Socket socket;
    private Application printer;

    /**
     * Create a new thread with the customer credit to be processed.
     *
     * @param order the customer credit
     */
    public PrintThread(CustomerCredit order) {
        this.order = order;
        // The app used for redirects is loaded once, from the credit's app id, when the thread is
        // built.
        this.printer = new AppDao().findOrNew(order.getAppId());
    }

    public CustomerCredit getOrder() {
        return order;
    }

    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }

    public PrintThread setSocket(Socket socket) {
        this.socket = socket;
        return this;
    }

    @Override
    public void run() {
        Terminal config = new AppSessionDao().findCurrent();
        // With no current config the thread does nothing, not even the POS status push.
        if (config == null) {
            return;
        }
        if (config.getGeneralSetting().getPosSettings().isOpenCashDrawerCustomer())
            new CashDrawerOpener(getOrder().getKey(), getOrder().getPosId()).setSocket(socket).start();

        if (config.getGeneralSetting().getPosSettings().isCustomerCreditCoupon())
            printPos();
        // The pushed status is read from the repository after printing was started, not taken from
        // the credit entry.
        OrderManager.pushPosOrder(new PointOfSaleRepository().findPosStatus(getOrder().getPosId()));
    }

    /**
     * Print the customer credit at the print point of its point of sale.
     */
    public Response printPos() {
        PointOfSale pointOfSale = getOrder().getPointOfSale();
        if (pointOfSale == null) {
            return new Response(400, "pos not found");
        }
        // The redirected id replaces the point of sale's own id before the print point is read.
        pointOfSale.setPrintPointId(printer.resolveRedirect(pointOfSale.getPrintPointId()));
        if (pointOfSale.getPrintPointId() == null || pointOfSale.getPrintPointId().isEmpty())
            return new Response(409, "PDV sem ponto de impressão configurado.");
        PrintPoint printPoint = pointOfSale.getPrintPoint();
        if (printPoint == null) {
            return new Response(400, "print point not found");
        }
        new CustomerCreditReceipt(printPoint, getOrder(), reprint, socket).execute();
        return new Response(200, "Imprimindo.");
    }

}
