/*
 * Prints partial-payment reports for an order and then pushes the order to OrderManager. The
 * constructor runs on the caller's thread: it loads the current terminal settings and the order's
 * application configuration there. run replaces the order's payments with the payload's
 * "new_payments" and prints only when that key is present. printPartialPayments is public, so it
 * can also be called directly and its response read.
 */
package core.async;

import core.application.Application;
import core.config.model.Terminal;
import core.order.Order;
import core.printer.model.PrintPoint;
import core.invoice.model.Payment;
import core.data.mongo.AppDao;
import core.data.mongo.AppSessionDao;
import core.data.mongo.PrintPointDao;
import core.messaging.Response;
import core.receipt.PartialPaymentReport;
import core.sync.OrderManager;

import java.net.Socket;

import org.json.JSONObject;

public class PartialPaymentThread extends Thread {

    private final Terminal settings;
    private final Socket socket;
    private Order sale;
    /**
     * Set to false in the only constructor and passed unchanged to each report.
     */
    private final boolean reprint;
    private final Application printerSettings;
    private final JSONObject payload;

    public PartialPaymentThread(Order sale, JSONObject payload, Socket socket) {
        this.settings = new AppSessionDao().findCurrent();
        this.sale = sale;
        this.socket = socket;
        this.reprint = false;
        this.printerSettings = new AppDao().findOrNew(sale.getAppId());
        this.payload = payload;
    }

    @Override
    public void run() {
        // The order is rebuilt from JSON so that its payments become the new ones. With org.json,
        // putting a null value removes the key, so a payload without "new_payments" leaves the
        // rebuilt order with no "payments" entry.
        JSONObject json = new JSONObject(sale.toJson4());
        json.put("payments", payload.opt("new_payments"));

        sale = (Order) new Order().fromJson2(json.toString());

        if (payload.has("new_payments")) {
            printPartialPayments();
        }

        // Runs whether or not anything was printed; the response from printPartialPayments is
        // discarded.
        OrderManager.pushCustomerService(sale);
    }

    public Response printPartialPayments() {
        String printPointId = settings.getGeneralSetting().getPosSettings().getPrintPointAttendanceId();
        // The attendance print point configured on the terminal is followed through the
        // application's redirects before it is checked.
        String printId = printerSettings.resolveRedirect(printPointId);

        if (printId == null || printId.isEmpty()) {
            return new Response(422, "Atendimento sem ponto de impressão configurado.");
        }

        PrintPoint printPoint = new PrintPointDao().findActive(printId);

        if (printPoint == null) {
            return new Response(400, "print point not found");
        }

        if (!printPoint.isSupported()) {
            return new Response(409, "Fabricante [" + printPoint.getManufacturer() + "] inválido para impressão.");
        }

        // Payments that carry a TEF operation are skipped. The method returns 200 even when every
        // payment was skipped.
        for (Payment payment : sale.getPayments()) {
            if (!payment.hasTefOperation()) {
                new PartialPaymentReport(settings, printPoint, sale, payment, reprint, socket).execute();
            }
        }

        return new Response(200, "Imprimindo Pagamento Parcial.");
    }
}
