/*
 * Prints the customer receipt held by a TEF operation, as text or, for image receipts, as an image
 * downloaded from the payload. execute renders it, stores it as the footer and runs the base flow.
 */
package core.receipt;

import app.system.SystemHelper;
import br.com.mibezo.core.ReceiptBuilder;
import core.data.mongo.AppSessionDao;
import core.enums.ReportType;
import core.invoice.model.TefOperation;
import core.printer.model.PrintPoint;

import java.net.Socket;

public class TefCustomerReceipt extends PrintReportBase implements ReceiptFormatter {

    private final TefOperation payment;

    public TefCustomerReceipt(final PrintPoint printer, final TefOperation payment, final boolean isCopy, final Socket socket) {
        super(new AppSessionDao().findCurrent(), payment.getKey(), printer, isCopy, socket);
        this.payment = payment;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.TEF_CUSTOMER;
    }

    @Override
    public void execute() {
        setFooter(getPrinter().getBuffer());

        super.execute();
    }

    @Override
    public ReceiptBuilder getPrinter() {
        ReceiptBuilder builder = createBuilder();

        String payload = payment.getCustomerReceipt();
        // Whenever a linked operation exists, its customer receipt replaces the payment's own;
        // unlike the company receipt, there is no check that it is empty.
        if (payment.getLinkedOperation() != null) payload = payment.getLinkedOperation().getCustomerReceipt();

        if (payment.hasImageReceipt()) {
            try {
                final String image = SystemHelper.downloadText(payload);
                builder.image(image);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed download returns a fresh, empty builder in place of a partly filled
                // one.
                return createBuilder();
            }
        } else {
            builder.text(payload).setFont(1).print();
        }

        return finishReceipt(builder, printer.isBeep());
    }

}
