/*
 * Handles a devolution on a background thread. It reads the terminal config once when built. run
 * opens the cash drawer when the customer cash-drawer setting is on and prints a devolution
 * receipt when exchange-receipt printing is on. It then pushes the POS status for the devolution's
 * POS. Unlike the other print threads, printReturn reports failures by throwing ApiException
 * subtypes; run catches and prints them, so the push still happens.
 */
package core.async;

import core.application.Application;
import core.config.model.Terminal;
import core.invoice.model.Devolution;
import core.data.model.pos.PointOfSale;
import core.printer.model.PrintPoint;
import core.data.mongo.AppDao;
import core.data.mongo.AppSessionDao;
import core.data.mongo.PointOfSaleRepository;
import core.drawer.CashDrawerOpener;
import core.messaging.Response;
import core.receipt.DevolutionReceiptPrint;
import core.sync.OrderManager;
import exceptions.ApiException;
import exceptions.ConflictException;
import exceptions.NotFoundException;
import exceptions.ValidationException;

import java.net.Socket;

/**
 * Print thread for devolutions.
 */
public class ReturnPrintThread extends Thread {

    private final Devolution sale;
    private final Terminal config;
    private boolean reprint;
    private final Socket socket;
    private final Application printer;

    /**
     * Create a new thread for the given devolution.
     *
     * @param devolution the devolution to print
     * @param socket     the socket of the requester
     */
    public ReturnPrintThread(Devolution devolution, Socket socket) {
        this.sale = devolution;
        this.socket = socket;
        this.config = new AppSessionDao().findCurrent();
        // The app used for redirects is loaded once, from the devolution's app id.
        this.printer = new AppDao().findOrNew(devolution.getAppId());
    }

    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }

    private boolean isReturnEnabled() {
        // The drawer check accepts a null config and then reports false, so no drawer is opened.
        return this.config != null && this.config.getGeneralSetting().getPosSettings().isOpenCashDrawerCustomer();
    }

    @Override
    public void run() {
        if (isReturnEnabled())
            new CashDrawerOpener(sale.getKey(), sale.getPosId()).setSocket(socket).start();

        // With a null config the settings read below throws inside this try; the catch prints it
        // and the push below still runs.
        try {
            if (config.getGeneralSetting().getPosSettings().isPrintExchangeReceipt())
                printReturn();
        } catch (Exception e) {
            e.printStackTrace();
        }
        OrderManager.pushPosOrder(new PointOfSaleRepository().findPosStatus(sale.getPosId()));
    }

    /**
     * Print the devolution from the proper pos.
     *
     * @return {@link Response}
     * @throws ApiException when an error has occurred
     */
    public Response printReturn() throws ApiException {
        PointOfSale pointOfSale = sale.getPointOfSale();
        if (pointOfSale == null) {
            throw new NotFoundException("point of sale");
        }
        // The redirected id replaces the point of sale's print point id, and a null or empty
        // result throws ValidationException.
        pointOfSale.setPrintPointId(printer.resolveRedirect(pointOfSale.getPrintPointId()));
        if (pointOfSale.getPrintPointId() == null || pointOfSale.getPrintPointId().isEmpty())
            throw new ValidationException("PDV sem ponto de impressão configurado.");
        PrintPoint printPoint = pointOfSale.getPrintPoint();
        if (printPoint == null) {
            // A missing print point throws NotFoundException, and nothing is printed.
            throw new NotFoundException("point point");
        }
        if (!printPoint.isSupported())
            throw new ConflictException("Fabricante [" + printPoint.getManufacturer() + "] inválido para impressão.");

        // The config read at construction is passed on to the receipt, so it is the same one run
        // checked.
        new DevolutionReceiptPrint(config, sale, printPoint, reprint, socket).execute();
        return new Response(200, "Imprimindo Devolução.");
    }

}
