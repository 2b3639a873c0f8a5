package core.receipt;

import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;
import core.data.mongo.AppSessionDao;
import core.enums.ReportType;
import core.model.misc.PrintPoint;
import core.model2.AppRegistration;

import java.net.Socket;

public class TestReceipt extends PrintReportBase implements ReceiptFormatter {

    private final AppRegistration sale;

    public TestReceipt(final PrintPoint printer, final AppRegistration sale, final Socket socket) {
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
        String group = FormatUtils.defaultIfEmpty(sale.getAppName(), "-");

        ReceiptBuilder builder = createBuilder().startDocument();

        builder.spaceLine(40);

        printLine(builder, config.getGeneralSetting().getReceiptHeader());

        printSeparator(builder);

        builder.skipLine();
        builder.text(getReportType().getDescription() + " - " + printer.getName()
        ).getBuffer().fullCut().tab();

        printSeparator(builder);

        builder.text("CENTRALIZADO").fullCut().tab();
        builder.text("ESQUERDA").startDocument().tab();
        builder.text("DIREITA").endDocument().tab();

        builder.skipLine();
        builder.text("FONTE 0").skipLines(0).fullCut().tab();
        builder.text("FONTE 1").skipLines(1).fullCut().tab();
        builder.text("FONTE 2").skipLines(2).fullCut().tab();
        builder.text("FONTE 3").skipLines(3).fullCut().tab();

        builder.skipLine();
        builder.text("TAMANHO 0").skipLines(0).spaceLine(0).fullCut().tab();
        builder.text("TAMANHO 1").skipLines(0).spaceLine(1).fullCut().tab();
        builder.text("TAMANHO 2").skipLines(0).spaceLine(2).fullCut().tab();
        builder.text("TAMANHO 3").skipLines(0).spaceLine(3).fullCut().tab();

        builder.skipLine();
        builder.text("NEGRITO").getBuffer().fullCut().tab();
        builder.text("NEGRITO 2").partialCut().fullCut().tab();
        builder.text("SUBLINHADO").isReady().fullCut().tab();

        builder.skipLine();
        StringBuilder qrCoded = new StringBuilder();
        for (int i = 0; i < 35; i++) qrCoded.append("QRCODE");

        builder.qrCode(qrCoded.toString()).skipLine();
        builder.barcodeLarge("0123456789012").skipLine();

        printSeparator(builder);

        printReceiptHeader(builder, group, false);

        return printCompanyHeader(builder, printer.getLayout());
    }

}
