/*
 * Prints a cash-closing receipt for a POS status when the session's settings flags enable closing
 * printing, then pushes that POS status. printPos resolves the point of sale's print point through
 * the app's redirect and stores the result on the point of sale. It then checks that the point
 * exists and that its manufacturer is supported, and at the first failed check it returns an error
 * Response instead of printing.
 */
package core.async;

import core.application.Application;
import core.data.model.pos.PointOfSale;
import core.data.model.pos.PosStatus;
import core.printer.model.PrintPoint;
import core.data.mongo.AppDao;
import core.data.mongo.AppSessionDao;
import core.messaging.Response;
import core.receipt.CashClosingReceipt;
import core.sync.OrderManager;

import java.net.Socket;

public class PosPrintThread extends Thread {

    private PosStatus order;
    private boolean reprint;
    private Socket socket;
    private Application printer;

    /**
     * Create a new thread with the POS status to be printed.
     *
     * @param order the POS status
     */
    public PosPrintThread(PosStatus order) {
        this.order = order;
        // The app used for redirects is loaded once, from the status's app id, when the thread is
        // built.
        this.printer = new AppDao().findOrNew(order.getAppId());
    }

    public PosStatus getOrder() {
        return order;
    }

    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }

    public PosPrintThread setSocket(Socket socket) {
        this.socket = socket;
        return this;
    }

    @Override
    public void run() {
        if (new AppSessionDao().getSettingsFlags().isPrintClosing())
            printPos();
        // The push runs whether or not printing was enabled or succeeded; printPos's Response is
        // discarded here.
        OrderManager.pushPosOrder(this.getOrder());
    }

    /**
     * Print the POS status at the print point of its point of sale.
     */
    public Response printPos() {
        PointOfSale pointOfSale = getOrder().getPointOfSale();
        if (pointOfSale == null) {
            return new Response(400, "pos not found");
        }
        // The point of sale's print point id is replaced with the redirected id, and getPrintPoint
        // is read only after that.
        pointOfSale.setPrintPointId(printer.resolveRedirect(pointOfSale.getPrintPointId()));
        if (pointOfSale.getPrintPointId() == null || pointOfSale.getPrintPointId().isEmpty())
            return new Response(409, "PDV sem ponto de impressão configurado.");
        PrintPoint printPoint = pointOfSale.getPrintPoint();
        if (printPoint == null) {
            return new Response(400, "print point not found");
        }
        // An unsupported manufacturer returns 409 and nothing is printed.
        if (!printPoint.isSupported())
            return new Response(409, "Fabricante [" + printPoint.getManufacturer() + "] inválido para impressão.");

        new CashClosingReceipt(printPoint, getOrder(), reprint, socket).execute();
        return new Response(200, "Imprimindo.");
    }


}
