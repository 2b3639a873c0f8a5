/*
 * Prints a list of customer orders, either open ones or ones with items moved elsewhere. The
 * transferred flag chooses between these modes and also picks the report type, which supplies the
 * title and the logged job type. getPrinter writes one row per order and, in transferred mode, one
 * block per sheet marked for transfer; execute stores that buffer and passes it to the base
 * dispatch. Item font comes from the customer-service font size setting.
 */
package core.receipt;

import core.order.Order;
import core.order.OrderSheet;
import core.enums.PortionSize;
import core.enums.ReportType;
import core.printer.model.PrintPoint;
import core.config.model.Terminal;
import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;

import java.net.Socket;
import java.util.List;
import java.util.stream.Collectors;

public class CustomerServiceReport extends PrintReportBase implements ReceiptFormatter {

    private final List<Order> orders;
    private final boolean transferred;
    private String title, description;
    private final PortionSize statusType;

    public CustomerServiceReport(Terminal config, PrintPoint printer, List<Order> orders, boolean transferred, 
                String title, String description, Socket socket) {
        // orders must be non-empty: the first order's key becomes the print log object id, and an
        // empty list makes get(0) throw.
        super(config, orders.get(0).getKey(), printer, false, socket);
        this.orders = orders;
        this.title = title;
        this.description = description;
        this.transferred = transferred;
        statusType = PortionSize.fromName(settings.getCustomerServiceReportFontSize()); 
    }
    
    @Override
    public ReportType getReportType() {
        return transferred ? ReportType.TRANSFERRED_CUSTOMER_SERVICES : ReportType.OPENED_CUSTOMER_SERVICES;
    }

    private boolean isNormalStatus() {
        return PortionSize.NORMAL.equals(statusType);
    }
    
    @Override
    public void execute() {
        setFooter(getPrinter().getBuffer());
        super.execute();
    }

    @Override
    public ReceiptBuilder getPrinter() {
        // The replacement for an empty title is written back to the field, so later calls also see
        // the dash.
        title = (FormatUtils.isEmptyText(title)) ? "-" : title;
        ReceiptBuilder delegate = createBuilder();
        // createBuilder has already set the width to 50 through printDivider, so this prints a 50
        // spacing line.
        printLine(delegate, getWidth());
        printSeparator(delegate);
        delegate.text(getReportType().getDescription()).bold().alignCenter().print();
        printSeparator(delegate);
        delegate.text("Nome", "Aberto Em", "Valor").setFont(1).print();
        printSeparator(delegate);

        for (Order order : orders) {
            delegate.skipLine();
            delegate.text(order.getDisplayName(), FormatUtils.dateMinutesToText(order.getCreatedAt()), FormatUtils.formatAmountComma(FormatUtils.doubleToDecimalOrZero(order.getTotal()).toPlainString())).setFont(1).print();
            // In open-order mode each order stops at its summary row; only transferred mode looks
            // at its sheets.
            if (!transferred) {
                continue;
            }
            for (OrderSheet sheet : order.getRequests().stream().filter(OrderSheet::hasToTransfer).collect(Collectors.toList())) {
                // A sheet flagged for transfer but with no products and no combos prints nothing,
                // so no empty Transferido para block appears.
                if (!sheet.getProducts().isEmpty() || !sheet.getCombos().isEmpty()) {
                    printSeparator(delegate);
                    delegate.text("Transferido para", sheet.getToTransferName()).setFont(1).bold().print();
                    printItems(delegate, config, settings, sheet.getProducts(), sheet.getCombos(), false, true, isNormalStatus(), true);
                    printSeparator(delegate);
                }
            }
        }

        delegate.skipLine();
        printReceiptHeader(delegate, title, isCopy);
        return finishReceipt(delegate, printer.isBeep());
    }

}
