/*
 * Prints a slip for one payment made against an order, showing a title with the order display
 * name, the customer, attendant, time, amount and payment method. execute stores the built buffer
 * and then runs the base dispatch, which logs the job under the order's key.
 */
package core.receipt;

import core.order.Order;
import core.invoice.model.Payment;
import core.printer.model.PrintPoint;
import core.config.model.Terminal;
import core.enums.ReportType;
import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;

import java.net.Socket;

public class PartialPaymentReport extends PrintReportBase implements ReceiptFormatter {

    private final Order order;
    private final Payment payment;

    public PartialPaymentReport(Terminal config, PrintPoint printer, Order order, Payment payment,
            boolean isCopy, Socket socket) {
        super(config, order.getKey(), printer, isCopy, socket);
        this.order = order;
        this.payment = payment;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.PARTIAL_PAYMENT_REPORT;
    }

    @Override
    public void execute() {
        setFooter(getPrinter().getBuffer());
        super.execute();
    }

    @Override
    public ReceiptBuilder getPrinter() {
        // The order's app name fills the header label; when it is empty, an empty string is used
        // rather than a dash.
        String tableName = !FormatUtils.isEmptyText(order.getAppName()) ? order.getAppName() : "";
        // The time shown is the order's last update, not a time taken from the payment.
        String dataHora = FormatUtils.dateMinutesToText(order.getUpdatedAt());
        ReceiptBuilder delegate = createBuilder();
        // The upper-cased display name is appended to the report type description after a space.
        delegate.text(getReportType().getDescription() + " " + order.getDisplayName().toUpperCase()).bold().alignCenter().print();

        if (!FormatUtils.isNull(order.getCustomer())) {
            if (!FormatUtils.isEmptyText(order.getCustomer().getName())) {
                printSeparator(delegate);
                delegate.text(order.getCustomer().getName()).setFont(0).setSize(3).bold().alignCenter().print();
            }
        }

        if (!FormatUtils.isEmptyText(payment.getAttendant())) {
            printSeparator(delegate);
            buildAttendantLine(delegate, payment.getAttendant()).setFont(1).alignCenter().print();
        }

        printSeparator(delegate);
        delegate.text("Data/Hora", dataHora).setFont(1).print();
        // Valor shows the payment's installments total, not an order total.
        delegate.text("Valor", FormatUtils.formatCurrencyText(payment.getInstallmentsTotal())).setFont(1).print();
        delegate.text("Metodo de Pagamento", paymentName(payment, false)).setFont(1).print();
        delegate.skipLine().skipLine();

        delegate.text("SEM VALOR FISCAL").setFont(1).alignCenter().print();
        printReceiptHeader(delegate, tableName, isCopy);
        return finishReceipt(delegate, printer.isBeep());
    }

}
