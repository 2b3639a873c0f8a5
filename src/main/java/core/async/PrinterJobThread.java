/*
 * Handles a cash withdrawal entry (an Attribute) on a background thread. If the session has a
 * terminal config, it opens the cash drawer when the withdrawal drawer setting is on and prints a
 * cash-change report when withdrawal printing is on. It then pushes the POS status for the entry's
 * POS, loaded from the repository. printPos resolves the print point through the app's redirect
 * and checks that it exists and is supported, returning an error Response at the first failure.
 */
package core.async;

import core.application.Application;
import core.config.model.Terminal;
import core.data.model.pos.Attribute;
import core.data.model.pos.PointOfSale;
import core.printer.model.PrintPoint;
import core.data.mongo.AppDao;
import core.data.mongo.AppSessionDao;
import core.data.mongo.PointOfSaleRepository;
import core.drawer.CashDrawerOpener;
import core.messaging.Response;
import core.receipt.CashChangeReport;
import core.sync.OrderManager;

import java.net.Socket;

/**
 * Print thread for cash withdrawal (sangria) entries.
 */
public class PrinterJobThread extends Thread {

    private Attribute order;
    private boolean reprint;
    private Socket socket;
    private Application printer;

    /**
     * Create a new thread with the entry to be processed.
     *
     * @param order the entry to print
     */
    public PrinterJobThread(Attribute order) {
        this.order = order;
        // The app used for redirects is loaded once, from the entry's app id, when the thread is
        // built.
        this.printer = new AppDao().findOrNew(order.getAppId());
    }

    public Attribute getOrder() {
        return order;
    }

    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }

    public PrinterJobThread setSocket(Socket socket) {
        this.socket = socket;
        return this;
    }

    @Override
    public void run() {
        Terminal config = new AppSessionDao().findCurrent();
        // A missing config ends the thread at once, so neither the drawer, the report nor the push
        // happen.
        if (config == null) {
            return;
        }
        if (config.getGeneralSetting().getPosSettings().isOpenCashDrawerSangria())
            new CashDrawerOpener(getOrder().getKey(), getOrder().getPosId()).setSocket(socket).start();

        if (config.getGeneralSetting().getPosSettings().isPrintSangria())
            printPos();
        // The push runs whenever a config exists, even if printPos returned an error Response.
        OrderManager.pushPosOrder(new PointOfSaleRepository().findPosStatus(getOrder().getPosId()));
    }

    /**
     * Print the entry at the print point of its point of sale.
     */
    public Response printPos() {
        PointOfSale pointOfSale = getOrder().getPointOfSale();
        if (pointOfSale == null) {
            return new Response(400, "pos not found");
        }
        // The point of sale's print point id is overwritten with the redirected id, and a null or
        // empty result returns 409.
        pointOfSale.setPrintPointId(printer.resolveRedirect(pointOfSale.getPrintPointId()));
        if (pointOfSale.getPrintPointId() == null || pointOfSale.getPrintPointId().isEmpty())
            return new Response(409, "PDV sem ponto de impressão configurado.");
        PrintPoint printPoint = pointOfSale.getPrintPoint();
        if (printPoint == null) {
            return new Response(400, "print point not found");
        }
        // An unsupported manufacturer returns 409 before the report is built.
        if (!printPoint.isSupported())
            return new Response(409, "Fabricante [" + printPoint.getManufacturer() + "] inválido para impressão.");
        new CashChangeReport(printPoint, getOrder(), reprint, socket).execute();
        return new Response(200, "Imprimindo.");
    }

}
