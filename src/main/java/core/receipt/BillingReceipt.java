/*
 * Prints a billing receipt with operator, date, amount and payment method, plus the current
 * balance on originals, then a signature line with the customer name under it. execute renders the
 * whole receipt through getPrinter, stores that buffer as the footer and then runs the base class
 * flow.
 */
package core.receipt;

import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.User;
import core.data.mongo.AppSessionDao;
import core.enums.ReportType;
import core.data.model.pos.BillingEntry;
import core.printer.model.PrintPoint;

import java.net.Socket;

public class BillingReceipt extends PrintReportBase implements ReceiptFormatter {

    private final BillingEntry billing;

    public BillingReceipt(final PrintPoint printer, final BillingEntry billing, final boolean isCopy, final Socket socket) {
        // The current session terminal and the billing key are handed to the base class as its
        // configuration and document id.
        super(new AppSessionDao().findCurrent(), billing.getKey(), printer, isCopy, socket);
        this.billing = billing;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.BILLING;
    }

    @Override
    public void execute() {

        // getPrinter runs before super.execute so the rendered buffer is already set as the footer
        // when the base flow starts.
        setFooter(getPrinter().getBuffer());

        super.execute();
    }

    @Override
    public ReceiptBuilder getPrinter() {
        // Shown as "-" when the billing has no user.
        String user = "-";
        final User userObj = billing.getUser();

        if (userObj != null)
            user = userObj.getName();

        final String tax = FormatUtils.defaultIfEmpty(billing.getCustomerName(), "");
        final String dateString = FormatUtils.dateMinutesToText(billing.getCreatedAt());
        final String paid = FormatUtils.formatDoubleCurrency(billing.getAmount());
        String balance = null;
        // The balance is printed only on an original and only when the billing carries one; copies
        // never show it.
        if (!isCopy && billing.getBalance() != null) balance = FormatUtils.formatDoubleCurrency(billing.getBalance());

        final ReceiptBuilder builder = createBuilder();

        printHeader(builder);

        printSeparator(builder);
        builder.text(getReportType().getDescription()
        ).bold().alignCenter().print();

        printSeparator(builder);
        buildOperatorLine(builder, user).setFont(1).alignCenter().print();

        printSeparator(builder);
        builder.text("Data/Hora", dateString).setFont(1).print();
        builder.text("Valor", paid).setFont(1).print();
        // Only the first payment is printed; an empty payment list makes get(0) throw.
        builder.text("Metodo de Pagamento", paymentName(billing.getPayments().get(0), false)).setFont(1).print();

        if (balance != null) {
            printSeparator(builder);
            builder.text("Saldo Atual", balance).setFont(1).print();
        }

        // Six blank lines precede the underscore line, and the customer name, or an empty line
        // when it is missing, is centered beneath it.
        builder.skipLines(6);

        printUnderscoreLine(builder);

        builder.text(tax).alignCenter().print();
        builder.skipLines(2);

        printReceiptHeader(builder, null, isCopy);

        return finishReceipt(builder, printer.isBeep());

    }

}
