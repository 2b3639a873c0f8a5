/*
 * Runs the steps that follow a completed sale and extends BaseOrderPrintThread to print kitchen
 * orders grouped by print point. run refreshes linked customer services, returns early for
 * consumption-tap sales, and then opens the cash drawer and prints management, exchange,
 * consumption-ticket, kitchen and consigned documents as the sale's flags and the terminal
 * settings require. It also saves a KDS order and finally pushes the sale and notifies
 * integrations. Almost every step is wrapped so that its failure is logged and the rest continue.
 * The public print methods return Response objects that run ignores, so callers can use them
 * directly with forcePrint set.
 */
package core.async;

import app.system.FormatUtils;
import core.drawer.CashDrawerOpener;
import core.application.Application;
import core.config.model.Terminal;
import core.kds.model.PosOrderFilter;
import core.order2.Order;
import core.data.model.pos.PointOfSale;
import core.printer.model.PrintPoint;
import core.invoice.model.Combo;
import core.invoice.model.ConsumptionCoupon;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.beerpass.net.PosSettings;
import core.beerpass.net.ReceiptSettings;
import core.data.mongo.AppDao;
import core.data.mongo.AppSessionDao;
import core.data.mongo.CustomerServiceDao;
import core.data.mongo.KdsRepository;
import core.data.mongo.PrintPointDao;
import core.integration2.IntegrationProvider;
import core.jobs.api.ConsignedNoteJob;
import core.logistics.LogisticsIntegrationFactory;
import core.messaging.Response;
import core.receipt.ConsignedReceipt;
import core.receipt.CouponReceipt;
import core.receipt.ExchangeReceiptPrint;
import core.receipt.ManagementReport;
import core.receipt.SaleOrderReceipt;
import core.receipt.TefCompanyReceipt;
import core.receipt.TefCustomerReceipt;
import core.sync.OrderManager;
import core.turnstile.TurnstileManager;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalePrintThread extends BaseOrderPrintThread {

    private final static Logger logger = LoggerFactory.getLogger("new-sale-event");
    /**
     * Read once when the thread object is built; run checks it for null before the printing block.
     */
    private final Terminal terminal = new AppSessionDao().findCurrent();

    private final Sale sale;
    private Socket socket;

    /**
     * Sets storeConfig from the sale's application, which the inherited routing needs for
     * redirects.
     */
    public SalePrintThread(Sale sale) {
        this.sale = sale;
        this.storeConfig = new AppDao().findOrNew(sale.getAppId());
    }

    /**
     * Returns this so the call can be chained before start(); without it, receipts receive a null
     * socket.
     */
    public SalePrintThread setSocket(Socket socket) {
        this.socket = socket;

        return this;
    }

    @Override
    String getPointCode() {
        return sale.getPrintPointIdCustomer();
    }

    @Override
    void printOrder(PrintPoint pp, List<Product> products, List<Combo> complements) {
        // One SaleOrderReceipt is printed per point group, or per unit for split items.
        new SaleOrderReceipt(terminal, pp, sale, products, complements, forcePrint, socket).execute();
    }

    @Override
    List<Product> getItems() {
        return sale.getProducts();
    }

    @Override
    List<Combo> getComplements() {
        return sale.getCombos();
    }

    @Override
    public void run() {
        // The copy is taken before any print method changes the sale's print point ids. It is the
        // copy that is turned into the KDS order and pushed at the end.
        Sale aSale = (Sale) sale.copy();
        try {
            if (!sale.getCustomerServiceIds().isEmpty()) {
                refreshCustomerServices(sale.getCustomerServiceIds());
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }

        // Consumption-tap sales stop here, after the customer-service refresh: nothing is printed,
        // saved or pushed for them.
        if (sale.isConsumptionTap()) {
            return;
        }

        if (terminal != null && !sale.isDisablePrint()) {
            try {
                // The drawer opens for every sale when isOpenCashDrawer is set. Otherwise, with
                // isOpenCashDrawerPayment set, it opens only if some payment has code "1". Sales
                // where isTotemOrPosA is true never open it.
                if (!sale.isTotemOrPosA()) {
                    if (terminal.getGeneralSetting().getPosSettings().isOpenCashDrawer()) {
                        new CashDrawerOpener(sale.getKey(), sale.getPosStatusId()).setSocket(socket).start();
                    } else if (terminal.getGeneralSetting().getPosSettings().isOpenCashDrawerPayment()) {
                        boolean hasCash = sale.getPayments().stream().anyMatch(p -> p.getPaymentCode().equals("1"));
                        if (hasCash) {
                            new CashDrawerOpener(sale.getKey(), sale.getPosStatusId()).setSocket(socket).start();
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }

            if (!sale.hasConsignedOrder()) {
                // Without a consigned order, the management report prints for an external delivery
                // when the terminal has an integration print point. Failing that, it prints when
                // automatic coupons are on or isTotemOrPosA is true.
                if (sale.needsExternalDelivery() && !FormatUtils.isEmptyText(terminal.getGeneralOptions().getIntegrationPrintPointId())) {
                    try {
                        printManagerReport();
                    } catch (Exception e) {
                        logger.warn(e.getMessage(), e);
                    }
                } else if (terminal.getGeneralOptions().isAutomaticCoupon() || sale.isTotemOrPosA()) {
                    try {
                        printManagerReport();
                    } catch (Exception e) {
                        logger.warn(e.getMessage(), e);
                    }
                }
            }

            if (terminal.getGeneralOptions().isPrintExchangeCoupon()) {
                try {
                    printExchangeCoupon();
                } catch (Exception e) {
                    logger.warn(e.getMessage(), e);
                }
            }
        }

        // Not gated by the terminal null check or by isDisablePrint, so tickets can print even
        // when other printing is disabled.
        if (!sale.isTotemOrPosA() && !sale.isFlgDelivery()) {
            try {
                printConsumptionTickets();
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }
        }

        // Kitchen routing and KDS saving happen only for sales with no linked customer services
        // and no kitchen status.
        if (sale.getCustomerServiceIds().isEmpty() && !sale.hasKitchenStatus()) {
            try {
                printPending();
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }

            try {
                if (terminal != null) {
                    PosSettings settings = terminal.getGeneralOptions();
                    // && binds tighter than ||, so KDS terminals always qualify, while
                    // password-panel terminals qualify only for non-delivery sales.
                    if (settings.isKds() || settings.hasActivePasswordPanel() && !sale.isDelivery()) {
                        Order order = new Order().fillFromSale(aSale).initialize();
                        // With KDS on, an order without items is not saved; with only the password
                        // panel, it is saved even when empty.
                        if (!FormatUtils.isNull(order) && (!settings.isKds() || order.hasItems())) {
                            new KdsRepository().saveOrder(order);
                            order.sendStatusEvent(null);
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }
        }

        try {
            if (!sale.isTotemOrPosA() && sale.hasConsignedOrder()) {
                ReceiptSettings consignedOptions = terminal.getGeneralOptions().getConsignedOrder();
                if (!FormatUtils.isNull(consignedOptions) && consignedOptions.isPrintReceipt() && !FormatUtils.isEmptyText(consignedOptions.getPrintPointId())) {
                    printConsignedLabel();
                }
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }

        // These calls sit outside any try, so an exception here ends the thread after all the
        // printing is done.
        LogisticsIntegrationFactory.dispatchOrder(terminal, sale);
        OrderManager.pushSale(aSale);
        OrderManager.pushPosOrder(aSale.getPosStatusDetailInfo());
        IntegrationProvider.notifySalesAsync(aSale);
    }

    public Response printManagerReport() {
        if (sale.isTypeSc() && sale.hasFiscalContingency()) {
            return new Response(409, "Não é possível realizar a impressão do DAV após a emissão da nota fiscal.");
        }

        PrintPoint pp;

        if (sale.isTotemOrPosA()) {
            // Both ids are replaced on the sale itself by their redirected values, so later
            // readers of the sale see the resolved ids.
            sale.setPrintPointIdGeneral(storeConfig.resolveRedirect(sale.getPrintPointIdGeneral()));
            sale.setPrintPointIdCustomer(storeConfig.resolveRedirect(sale.getPrintPointIdCustomer()));

            if (forcePrint && sale.getPrintPointIdGeneral() == null) {
                return new Response(409, "Aplicativo sem ponto de impressão geral configurado.");
            } else if (!forcePrint && (sale.getPrintPointIdGeneral() == null || sale.getPrintPointIdGeneral().equals(sale.getPrintPointIdCustomer()))) {
                return null;
            }

            pp = sale.getPrintPointGeneral();
        } else {
            PointOfSale pos = sale.getPosStatusInfo();
            if (pos == null) {
                // A sale without a POS record fails with 400 unless it needs external delivery and
                // printing is not forced. In that case a throwaway PointOfSale carrying the
                // terminal's integration print point is used.
                if (!sale.needsExternalDelivery() || forcePrint) {
                    return new Response(400, "pos not found");
                } else {
                    pos = new PointOfSale();
                    pos.setPrintPointId(terminal.getGeneralSetting().getPosSettings().getIntegrationPrintPointId());
                }
            }

            pos.setPrintPointId(storeConfig.resolveRedirect(pos.getPrintPointId()));

            if (pos.getPrintPointId() == null || pos.getPrintPointId().isEmpty()) {
                return new Response(409, "PDV sem ponto de impressão configurado.");
            }

            pp = pos.getPrintPoint();
        }

        if (pp == null) {
            return new Response(400, "print point not found");
        }

        if (!pp.isSupported()) {
            return new Response(409, "Fabricante [" + pp.getManufacturer() + "] inválido para impressão.");
        }

        // Storing the point makes a later printPending on this instance return 200 even when no
        // kitchen point is found.
        cachePoint(pp.getKey(), pp);

        new ManagementReport(terminal, pp, sale, forcePrint, socket).execute();

        return new Response(200, "Imprimindo relatório gerencial.");
    }

    public Response printTefReceipts(boolean merchantVia) {
        PointOfSale pos = sale.getPosStatusInfo();
        if (pos == null) {
            return new Response(400, "pos not found");
        }

        pos.setPrintPointId(storeConfig.resolveRedirect(pos.getPrintPointId()));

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

        // Payments without a TEF operation print nothing, and the response is 200 regardless of
        // how many receipts were made.
        sale.getPayments().forEach(payment -> {
            if (payment.getTefOperation() != null) {
                if (merchantVia) {
                    new TefCompanyReceipt(pp, payment.getTefOperation(), forcePrint, socket).execute();
                } else {
                    new TefCustomerReceipt(pp, payment.getTefOperation(), forcePrint, socket).execute();
                }
            }
        });

        return new Response(200, "Imprimindo comprovantes de TEF.");
    }

    public Response printConsumptionTickets() {
        List<ConsumptionCoupon> tickets = new ArrayList<>();
        // Products add their own coupons. A combo flagged isCouponOnCombo adds its own coupon
        // list; any other combo adds the coupons of its products.
        sale.getProducts().forEach(p -> tickets.addAll(p.getConsumptionCoupons()));
        sale.getCombos().forEach(c -> {
            if (!c.isCouponOnCombo()) {
                c.getProducts().forEach(p -> tickets.addAll(p.getConsumptionCoupons()));
            } else {
                tickets.addAll(c.getCoupons());
            }
        });

        // An empty ticket list returns 409 before the POS is looked up.
        if (tickets.isEmpty()) {
            return new Response(409, "Venda sem fichas geradas.");
        }

        PointOfSale pos = sale.getPosStatusInfo();
        if (pos == null) {
            return new Response(400, "pos not found");
        }

        pos.setPrintPointId(storeConfig.resolveRedirect(pos.getPrintPointId()));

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

        tickets.forEach(ticket -> {
            new CouponReceipt(terminal, ticket, sale, pp, forcePrint, socket).execute();
        });

        return new Response(200, "Imprimindo fichas de consumo.");
    }

    public Response printExchangeCoupon() {
        PointOfSale pos = sale.getPosStatusInfo();
        if (pos == null) {
            return new Response(400, "pos not found");
        }

        pos.setPrintPointId(storeConfig.resolveRedirect(pos.getPrintPointId()));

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

        if (terminal.getGeneralSetting().getPosSettings().isExchangeCouponPerProduct()) {
            // one exchange receipt per item, printed from a copy holding only that item
            Sale copy = (Sale) new Sale().fromJson2(sale.toJson4());
            List<Combo> combos = copy.copyCombos();
            // The items are taken from the JSON copy first, because clearItems empties the copy
            // before each item is put back alone.
            List<Product> products = copy.copyProducts();
            boolean hasCoupon = false;

            for (Combo combo : combos) {
                // The copy is cleared and refilled before the exchange check, so a skipped item
                // stays in the copy only until the next iteration clears it.
                copy.clearItems();
                copy.getCombos().add(combo);

                if (combo.getExchangeFor() == null || combo.getExchangeFor().isEmpty()) {
                    continue;
                }
                hasCoupon = true;
                new ExchangeReceiptPrint(terminal, pp, copy, forcePrint, socket).execute();
            }

            for (Product product : products) {
                copy.clearItems();
                copy.getProducts().add(product);

                if (product.getExchangeFor() == null || product.getExchangeFor().isEmpty()) {
                    continue;
                }
                hasCoupon = true;
                new ExchangeReceiptPrint(terminal, pp, copy, forcePrint, socket).execute();
            }

            // 409 only when no item had an exchangeFor value; otherwise each matching item was
            // printed on its own receipt.
            if (!hasCoupon) {
                return new Response(409, "Vendas sem cupom de troca.");
            }
        } else {
            // The whole sale prints as one receipt, with no exchangeFor check.
            new ExchangeReceiptPrint(terminal, pp, sale, forcePrint, socket).execute();
        }
        return new Response(200, "Imprimindo fichas de consumo.");
    }

    public Response printConsignedLabel() {
        // Stays null when the consigned settings are absent, and is then passed to resolveRedirect
        // as null.
        String printPointId = null;

        ReceiptSettings receiptSettings = terminal.getGeneralSetting().getPosSettings().getConsignedOrder();
        if (!FormatUtils.isNull(receiptSettings)) {
            printPointId = receiptSettings.getPrintPointId();
        }

        // The application is loaded again here instead of reusing storeConfig, and the point is
        // fetched with findById rather than findActive.
        Application store = new AppDao().findOrNew(sale.getAppId());
        String resolvedId = store.resolveRedirect(printPointId);

        PrintPoint pp = new PrintPointDao().findById(resolvedId);
        if (FormatUtils.isNull(pp)) {
            return new Response(400, "print point not found");
        }

        ConsignedNoteJob document = new ConsignedNoteJob(sale.getKey());
        boolean hasDocument = false;
        String message = null;

        try {
            // If run throws, the job's message is used as the error text; if it returns false, the
            // default message is used.
            hasDocument = document.run();
        } catch (Exception e) {
            e.printStackTrace();
            message = document.getMessage();
        }

        if (!hasDocument) {
            if (FormatUtils.isEmptyText(message)) {
                message = "Erro ao buscar consignado";
            }
            return new Response(409, message);
        }

        JSONObject resp = document.getDocument();

        // These fields are changed only on the loaded object, so the PDF taken from the document's
        // "pdf" field is sent as A4 BASE64 content no matter how the point is configured.
        // optString gives an empty string when "pdf" is absent.
        pp.setManufacturer(null);
        pp.setPrinterModel(null);
        pp.setCommunicationType("A4");
        pp.setCommandType("BASE64");

        new ConsignedReceipt(terminal, pp, resp.optString("pdf"), sale.getKey(), forcePrint, socket).execute();

        return new Response(200, "Realizando impressão de etiqueta.");
    }

    public void refreshCustomerServices(List<String> customerServiceIds) {
        CustomerServiceDao customerServiceDao = new CustomerServiceDao();
        PosOrderFilter filter = new PosOrderFilter();
        filter.setCustomerServiceIds(customerServiceIds);

        // Each matching customer service is pushed. It is removed from the turnstile only when a
        // turnstile terminal exists; the return leaves just that lambda call.
        customerServiceDao.findAllByFilter(filter).forEach(customerService -> {
            OrderManager.pushCustomerService(customerService);

            if (!TurnstileManager.hasTerminal()) {
                return;
            }

            TurnstileManager.removeEntry(customerService);
        });
    }
}
