/*
 * Prints the content of a TefOperation, either as text or as an image fetched using its text. It
 * uses the current session configuration and is never marked as a copy.
 */
package core.receipt;

import core.data.mongo.AppSessionDao;
import core.invoice.model.TefOperation;
import core.printer.model.PrintPoint;
import core.enums.ReportType;
import app.system.SystemHelper;
import br.com.mibezo.core.ReceiptBuilder;

import java.net.Socket;

public class TefOperationReport extends PrintReportBase implements ReceiptFormatter {

    private final TefOperation tefOperation;

    public TefOperationReport(PrintPoint printer, TefOperation tefOperation, Socket socket) {
        super(new AppSessionDao().findCurrent(), tefOperation.getKey(), printer, false, socket);
        this.tefOperation = tefOperation;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.TEF_OPERATION;
    }

    @Override
    public void execute() {
        setFooter(getPrinter().getBuffer());
        super.execute();
    }

    @Override
    public ReceiptBuilder getPrinter() {
        ReceiptBuilder delegate = createBuilder();
        String message = tefOperation.getText();
        // A parent operation's text takes the place of the operation's own text.
        if (tefOperation.getParent() != null) {
            message = tefOperation.getParent().getText();
        }
        // In image mode the message is passed to SystemHelper.downloadText and the result is
        // printed as an image. On failure a fresh builder is returned without finishReceipt, so
        // execute still sends whatever createBuilder wrote.
        if (tefOperation.isImage()) {
            try {
                delegate.image(SystemHelper.downloadText(message));
            } catch (Exception ex) {
                ex.printStackTrace();
                return createBuilder();
            }
        } else {
            delegate.text(message).setFont(1).print();
        }
        return finishReceipt(delegate, printer.isBeep());
    }

}
