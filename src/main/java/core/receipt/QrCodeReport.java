/*
 * Prints a QR code for an app registration, with the registration's app name as the header label.
 * The configuration comes from the current app session, the registration id identifies the logged
 * job, and this report is never marked as a copy.
 */
package core.receipt;

import core.data.mongo.AppSessionDao;
import core.model2.AppRegistration;
import core.printer.model.PrintPoint;
import core.enums.ReportType;
import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;

import java.net.Socket;

public class QrCodeReport extends PrintReportBase implements ReceiptFormatter {

    private final AppRegistration registration;
    private final String qrData;

    public QrCodeReport(PrintPoint printer, AppRegistration registration, Socket socket, String qrData) {
        super(new AppSessionDao().findCurrent(), registration.getId(), printer, false, socket);
        this.registration = registration;
        this.qrData = qrData;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.QRCODE;
    }

    @Override
    public void execute() {
        setFooter(getPrinter().getBuffer());
        super.execute();
    }

    @Override
    public ReceiptBuilder getPrinter() {
        // An empty app name is shown as a dash.
        String appName = FormatUtils.defaultIfEmpty(registration.getAppName(), "-");
        ReceiptBuilder builder = createBuilder();
        printLine(builder, getWidth());
        printSeparator(builder);
        builder.skipLine();
        // The QR content is the qrData passed in, not a value read from the registration.
        builder.qrCode(qrData).skipLine();
        printSeparator(builder);
        printReceiptHeader(builder, appName, false);
        return finishReceipt(builder, printer.isBeep());
    }

}
