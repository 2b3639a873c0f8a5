/*
 * Prints the receipt of a single TEF operation at the print point of the POS whose status id was
 * given. The application configuration used for redirects is loaded when the thread is built. run
 * prints only when the operation has receipt text. printReceipts can be called directly and
 * returns 400 for a missing POS or point, 409 for an empty point id or an unsupported
 * manufacturer, and 200 once the report has been sent.
 */
package core.async;

import core.application.Application;
import core.data.model.pos.PointOfSale;
import core.printer.model.PrintPoint;
import core.invoice.model.TefOperation;
import core.data.mongo.AppDao;
import core.data.mongo.PointOfSaleRepository;
import core.messaging.Response;
import core.receipt.TefOperationReport;

import java.net.Socket;

public class TefReceiptThread extends Thread {

    private TefOperation sale;
    private String posId;
    private Socket socket;

    private Application settings;

    public TefReceiptThread(TefOperation sale, String posId, Integer appId) {
        this.sale = sale;
        this.posId = posId;
        this.settings = new AppDao().findOrNew(appId);
    }

    public TefOperation getSale() {
        return sale;
    }

    public String getPosId() {
        return posId;
    }

    public TefReceiptThread setSocket(Socket socket) {
        this.socket = socket;

        return this;
    }

    @Override
    public void run() {
        // A null or empty receipt text ends the thread without looking anything up.
        if (sale.getReceiptText() == null || sale.getReceiptText().isEmpty()) return;

        printReceipts();
    }

    public Response printReceipts() {
        PointOfSale pos = new PointOfSaleRepository().findPointOfSaleByPosStatusId(getPosId());
        if (pos == null) {
            return new Response(400, "pos not found");
        }

        // The POS's point id is replaced by its redirected value before the empty check, so a
        // redirect that resolves to nothing gives 409.
        pos.setPrintPointId(settings.resolveRedirect(pos.getPrintPointId()));

        if (pos.getPrintPointId() == null || pos.getPrintPointId().isEmpty()) {
            return new Response(409, "PDV sem ponto de impressão configurado.");
        }

        PrintPoint pp = pos.getPrintPoint();
        if (pp == null) {
            return new Response(400, "print point not found");
        }

        if (!pp.isSupported()) {
            return new Response(409, "Fabricante [" + pp.getManufacturer() + "] inválido para impressão.");
        }

        new TefOperationReport(pp, getSale(), socket).execute();

        return new Response(200, "Imprimindo comprovantes de TEF.");
    }
}
