package core.receipt;

import core.order.Order;
import core.invoice.model.Payment;
import core.data.model.store.PrintPoint;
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
        String tableName = !FormatUtils.isEmptyText(order.getAppName()) ? order.getAppName() : "";
        String dataHora = FormatUtils.dateMinutesToText(order.getUpdatedAt());
        ReceiptBuilder delegate = createBuilder();
        delegate.text(getReportType().getDescription() + " " + order.getDisplayName().toUpperCase()).highlight().fullCut().tab();

        if (!FormatUtils.isNull(order.getCustomer())) {
            if (!FormatUtils.isEmptyText(order.getCustomer().getName())) {
                printSeparator(delegate);
                delegate.text(order.getCustomer().getName()).align(0).fontSize(3).highlight().fullCut().tab();
            }
        }

        if (!FormatUtils.isEmptyText(payment.getAttendant())) {
            printSeparator(delegate);
            buildAttendantLine(delegate, payment.getAttendant()).align(1).fullCut().tab();
        }

        printSeparator(delegate);
        delegate.text("Data/Hora", dataHora).align(1).tab();
        delegate.text("Valor", FormatUtils.formatCurrencyText(payment.getInstallmentsTotal())).align(1).tab();
        delegate.text("Metodo de Pagamento", paymentName(payment, false)).align(1).tab();
        delegate.skipLine().skipLine();

        delegate.text("SEM VALOR FISCAL").align(1).fullCut().tab();
        printReceiptHeader(delegate, tableName, isCopy);
        return finishReceipt(delegate, printer.isTray());
    }

}
