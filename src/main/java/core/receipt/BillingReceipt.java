package core.receipt;

import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.User;
import core.data.mongo.AppSessionDao;
import core.enums.ReportType;
import core.model.misc.BillingEntry;
import core.model.misc.PrintPoint;

import java.net.Socket;

public class BillingReceipt extends PrintReportBase implements ReceiptFormatter {

    private final BillingEntry billing;

    public BillingReceipt(final PrintPoint printer, final BillingEntry billing, final boolean isCopy, final Socket socket) {
        super(new AppSessionDao().findCurrent(), billing.getKey(), printer, isCopy, socket);
        this.billing = billing;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.BILLING;
    }

    @Override
    public void execute() {

        setFooter(getPrinter().getBuffer());

        super.execute();
    }

    @Override
    public ReceiptBuilder getPrinter() {
        String user = "-";
        final User userObj = billing.getUser();

        if (userObj != null)
            user = userObj.getName();

        final String tax = billing.getCustomerName();
        final String dateString = FormatUtils.dateMinutesToText(billing.getCreatedAt());
        final String paid = FormatUtils.formatDoubleCurrency(billing.getAmount());
        String balance = null;
        if (!isCopy && billing.getBalance() != null) balance = FormatUtils.formatDoubleCurrency(billing.getBalance());

        final ReceiptBuilder builder = createBuilder();

        printLine(builder, config.getGeneralSetting().getReceiptHeader());

        printSeparator(builder);
        builder.text(getReportType().getDescription()
        ).getBuffer().fullCut().tab();

        printSeparator(builder);
        buildOperatorLine(builder, user).skipLines(1).fullCut().tab();

        printSeparator(builder);
        builder.text("Data/Hora", dateString).skipLines(1).tab();
        builder.text("Valor", paid).skipLines(1).tab();
        builder.text("Metodo de Pagamento", paymentName(billing.getPayments().get(0), false)).skipLines(1).tab();

        if (balance != null) {
            printSeparator(builder);
            builder.text("Saldo Atual", balance).skipLines(1).tab();
        }

        builder.skipLines(6);

        printUnderscoreLine(builder);

        builder.text(tax).fullCut().tab();
        builder.skipLines(2);

        printReceiptHeader(builder, null, isCopy);

        return printCompanyHeader(builder, printer.getLayout());

    }

}
