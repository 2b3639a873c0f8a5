/*
 * Prints a printer test page. It shows a title naming the print point, then samples of each
 * alignment, font, size and text style, a QR code and a barcode, closed by the receipt header with
 * the app name. execute renders the page, stores it as the footer and runs the base flow.
 */
package core.receipt;

import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;
import core.data.mongo.AppSessionDao;
import core.enums.ReportType;
import core.printer.model.PrintPoint;
import core.model2.AppRegistration;

import java.net.Socket;

public class TestReceipt extends PrintReportBase implements ReceiptFormatter {

    private final AppRegistration sale;

    public TestReceipt(final PrintPoint printer, final AppRegistration sale, final Socket socket) {
        // A test page is never a copy; the registration id serves as its document id.
        super(new AppSessionDao().findCurrent(), sale.getId(), printer, false, socket);
        this.sale = sale;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.TEST;
    }

    @Override
    public void execute() {

        setFooter(getPrinter().getBuffer());

        super.execute();
    }

    @Override
    public ReceiptBuilder getPrinter() {
        // The app name, or "-" when empty, is passed to the closing receipt header.
        String group = FormatUtils.defaultIfEmpty(sale.getAppName(), "-");

        ReceiptBuilder builder = createBuilder().startDocument();

        builder.spaceLine(40);

        printHeader(builder);

        printSeparator(builder);

        builder.skipLine();
        // The title carries the printer's name, so each printed page shows which print point
        // produced it.
        builder.text(getReportType().getDescription() + " - " + printer.getName()
        ).bold().alignCenter().print();

        printSeparator(builder);

        // These blocks print one sample per alignment, fonts 0 to 3, sizes 0 to 3 with font 0,
        // then bold, large bold and underline.
        builder.text("CENTRALIZADO").alignCenter().print();
        builder.text("ESQUERDA").alignLeft().print();
        builder.text("DIREITA").alignRight().print();

        builder.skipLine();
        builder.text("FONTE 0").setFont(0).alignCenter().print();
        builder.text("FONTE 1").setFont(1).alignCenter().print();
        builder.text("FONTE 2").setFont(2).alignCenter().print();
        builder.text("FONTE 3").setFont(3).alignCenter().print();

        builder.skipLine();
        builder.text("TAMANHO 0").setFont(0).setSize(0).alignCenter().print();
        builder.text("TAMANHO 1").setFont(0).setSize(1).alignCenter().print();
        builder.text("TAMANHO 2").setFont(0).setSize(2).alignCenter().print();
        builder.text("TAMANHO 3").setFont(0).setSize(3).alignCenter().print();

        builder.skipLine();
        builder.text("NEGRITO").bold().alignCenter().print();
        builder.text("NEGRITO 2").boldLarge().alignCenter().print();
        builder.text("SUBLINHADO").underline().alignCenter().print();

        builder.skipLine();
        StringBuilder qrCoded = new StringBuilder();
        // Repeating "QRCODE" 35 times gives a 210-character payload for the QR sample.
        for (int i = 0; i < 35; i++) qrCoded.append("QRCODE");

        builder.qrCode(qrCoded.toString()).skipLine();
        // A 13-digit sample value for the barcode.
        builder.barcodeLarge("0123456789012").skipLine();

        printSeparator(builder);

        printReceiptHeader(builder, group, false);

        return finishReceipt(builder, printer.isBeep());
    }

}
