/*
 * Marks an order's wave as read and, when a cancel flag is given and attendance account printing
 * is on, prints a partial receipt at the attendance print point. printPartial checks the print
 * point, then may drop zero-valued lines. For tap orders it adds the customer's remote sales that
 * are not already in the order, as one extra order sheet. It changes the order in place, so the
 * later customer-service push carries those changes. Its Response is discarded by run.
 */
package core.async;

import app.system.FormatUtils;
import core.application.Application;
import core.config.model.Terminal;
import core.data.model.customer.Customer;
import core.invoice.model.Sale;
import core.order.Order;
import core.order.OrderSheet;
import core.kds.model.PageRequest;
import core.kds.model.TextPageFilter;
import core.printer.model.PrintPoint;
import core.data.mongo.AppDao;
import core.data.mongo.AppSessionDao;
import core.data.mongo.CustomerServiceWaveDao;
import core.data.mongo.PrintPointDao;
import core.data.repository.customer.CustomerRepository;
import core.integration3.IntegrationFactory;
import core.messaging.Response;
import core.receipt.SaleReceiptPrint;
import core.sync.OrderManager;

import java.math.BigDecimal;
import java.net.Socket;
import java.util.List;
import java.util.function.Consumer;

public class PartialPrintThread extends Thread {

    private Terminal config;
    private Order sale;
    private Socket socket;
    private Boolean cancelFlag;
    private Application printer;

    public PartialPrintThread(Order sale, Socket socket, Boolean cancelFlag) {
        this.config = new AppSessionDao().findCurrent();
        this.sale = sale;
        this.socket = socket;
        this.cancelFlag = cancelFlag;
        this.printer = new AppDao().findOrNew(sale.getAppId());
    }

    @Override
    public void run() {
        new CustomerServiceWaveDao().updateReadStatus(sale);
        // A null cancelFlag stops after the read-status update, with no printing and no push.
        if (FormatUtils.isNull(cancelFlag))
            return;
        if (config.getGeneralSetting().getPosSettings().isAttendancePrintAccount())
            printPartial();
        OrderManager.pushCustomerService(this.sale);
    }

    public Response printPartial() {
        String pointId = config.getGeneralSetting().getPosSettings().getPrintPointAttendanceId();
        // A null or empty redirect for the configured attendance point returns 422 before any
        // lookup.
        String redirect = printer.resolveRedirect(pointId);
        if (redirect == null || redirect.isEmpty())
            return new Response(422, "Atendimento sem ponto de impressão configurado.");
        // A null lookup returns 400, and nothing is printed.
        PrintPoint printPoint = new PrintPointDao().findActive(redirect);
        if (printPoint == null)
            return new Response(400, "print point not found");
        if (!printPoint.isSupported())
            return new Response(409, "Fabricante [" + printPoint.getManufacturer() + "] inválido para impressão.");
        // When zero-valued products are not allowed, lines whose amount is null or parses to zero
        // are removed; for example "0.00" gives signum 0 and is removed, while "2.50" is kept.
        if (!config.getGeneralSetting().getPosSettings().isProductValueZero()) {
            this.sale.getRequests().forEach(request -> {
                request.getProducts().removeIf(p -> p.getAmount() == null || new BigDecimal(p.getAmount()).signum() == 0);
                request.getCombos().removeIf(c -> {
                    // A zero-valued combo is removed whole; its products are checked only if the
                    // combo itself is kept.
                    if (c.getAmount() == null || new BigDecimal(c.getAmount()).signum() == 0)
                        return true;
                    c.getProducts().removeIf(p -> p.getAmount() == null || new BigDecimal(p.getAmount()).signum() == 0);
                    return false;
                });
            });
        }
        if (this.sale.hasSourceTap()) {
            try {
                Customer customer = new CustomerRepository().findById(this.sale.getCustomerId());
                // Remote sales are searched only for a found customer with a non-empty document,
                // which is used as the search text.
                if (!FormatUtils.isNull(customer) && !FormatUtils.isEmptyText(customer.getDocument())) {
                    TextPageFilter filter = new TextPageFilter();
                    filter.setText(customer.getDocument());
                    PageRequest pageRequest = new PageRequest<>(TextPageFilter.class);
                    pageRequest.setFilter(filter);
                    List list = new IntegrationFactory().listSales(pageRequest).search(pageRequest);
                    OrderSheet orderSheet = new OrderSheet();
                    list.forEach((Consumer<Sale>) remoteSale -> {
                        remoteSale.setConsumptionTap(true);
                        remoteSale.getProducts().forEach(item -> {
                            // A remote product is added only if no local product in any request
                            // has the same non-empty offline sale product id; for example, a
                            // remote "X" is skipped when a local product already has "X".
                            if (!this.sale.getRequests().stream().anyMatch(request -> request.getProducts().stream().anyMatch(product -> !FormatUtils.isEmptyText(product.getOfflineSaleProductId()) && product.getOfflineSaleProductId().equals(item.getOfflineSaleProductId()))))
                                orderSheet.getProducts().add(item);
                        });
                        remoteSale.getCombos().forEach((item) -> {
                            if (!this.sale.getRequests().stream().anyMatch(request -> request.getCombos().stream().anyMatch(combo -> !FormatUtils.isEmptyText(combo.getOfflineSaleProductId()) && combo.getOfflineSaleProductId().equals(item.getOfflineSaleProductId()))))
                                orderSheet.getCombos().add(item);
                        });
                    });
                    // An empty extra sheet is not appended, so the receipt gains a section only
                    // when new remote lines exist.
                    if (!orderSheet.getProducts().isEmpty() || !orderSheet.getCombos().isEmpty())
                        this.sale.getRequests().add(orderSheet);
                }
            } catch (Exception e) {
                // A failed remote lookup is printed and the receipt is still printed without the
                // remote lines.
                e.printStackTrace();
            }
        }
        // cancelFlag is passed to the receipt and reaches it as a non-null value, because of the
        // check in run.
        new SaleReceiptPrint(this.config, printPoint, this.sale, cancelFlag, this.socket).execute();
        return new Response(200, "Imprimindo Parcial.");
    }


}
