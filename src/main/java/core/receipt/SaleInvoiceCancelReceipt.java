/*
 * Lays out the cancellation receipt for an electronic fiscal coupon. It builds the body through
 * the shared PrintReportBase helpers, in this order: company header, sale number, code and date,
 * the cancellation label, invoice number and series, cancellation date, access key, customer
 * document, barcode and QR code, optional seller, and finally the app-name header. execute renders
 * that builder into the footer before the base class's execute runs.
 */
package core.receipt;

import java.net.Socket;

import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.Terminal;
import core.printer.model.PrintPoint;
import core.enums.ReportType;
import core.invoice.model.FiscalInvoice;
import core.invoice.model.Sale;

public class SaleInvoiceCancelReceipt extends PrintReportBase implements ReceiptFormatter {

    private final Sale sale;

    public SaleInvoiceCancelReceipt(Terminal config, PrintPoint printer, Sale sale, boolean copy, Socket socket) {
        // The sale key is passed to the base class as the report key.
        super(config, sale.getKey(), printer, copy, socket);
        this.sale = sale;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.SALE_INVOICE_CANCEL;
    }

    @Override
    public void execute() {
        // getPrinter must build the whole receipt before super.execute, which presumably prints
        // the footer set here.
        this.setFooter(this.getPrinter().getBuffer());
        super.execute();
    }

    @Override
    public ReceiptBuilder getPrinter() {
        FiscalInvoice fiscalInvoice = this.sale.getInvoice();
        // A null or empty app name is printed as "-".
        String appName = this.sale.getAppName() == null || this.sale.getAppName().isEmpty() ?
                "-" : this.sale.getAppName();

        String date = FormatUtils.dateMinutesToText(this.sale.getRegistrationDate());

        ReceiptBuilder builder = createBuilder();
        printCompanyHeader(builder, this.config.getGeneralSetting().getCompany());
        printSeparator(builder);

        // Print Order TAB Number
        printOrderNumber(builder, String.valueOf(this.sale.getNumber()));
        printSeparator(builder);

        printOrderCodeDate(builder, this.sale.getCode(), date);
        printSeparator(builder);

        String orderLabel = "CUPOM FISCAL ELETRONICO - SAT CANCELAMENTO";
        // When the company address isCeara, "SAT" becomes "MFE" in the label.
        if (this.config.getGeneralSetting().getCompany().getAddress().isCeara()) {
            orderLabel = orderLabel.replace("SAT", "MFE");
        }
        builder.text(orderLabel).bold().alignCenter().print();
        builder.text("Consumidor Final").setFont(1).alignCenter().print();
        printSeparator(builder);
        builder.text("Numero: " + fiscalInvoice.getInvoiceNumber() + " Serie: " + fiscalInvoice.getInvoiceSerie())
                .setFont(1)
                .alignCenter()
                .print();

        builder.text("Data de Cancelamento: " + fiscalInvoice.getCancellationDate() + " - Via Consumidor")
                .setFont(1)
                .alignCenter()
                .print();

        printSeparator(builder);
        builder.text("CHAVE DE ACESSO")
                .setFont(1)
                .alignCenter()
                .print();
        builder.text(fiscalInvoice.getInvoiceKey())
                .bold()
                .alignCenter()
                .print();
        printSeparator(builder);

        // CPF wins over CNPJ. When the formatter returns null the raw digits are printed. With
        // neither document, a fixed unidentified-consumer line is printed instead.
        if (fiscalInvoice.getCustomerCpf() != null && !fiscalInvoice.getCustomerCpf().isEmpty()) {
            String formattedCPF = FormatUtils.formatCpf(fiscalInvoice.getCustomerCpf());
            if (formattedCPF == null) {
                formattedCPF = fiscalInvoice.getCustomerCpf();
            }
            builder.text(formattedCPF).setFont(1).alignCenter().print();
        } else if (fiscalInvoice.getCustomerCnpj() != null && !fiscalInvoice.getCustomerCnpj().isEmpty()) {
            String formattedCNPJ = FormatUtils.formatCnpj(fiscalInvoice.getCustomerCnpj());
            if (formattedCNPJ == null) {
                formattedCNPJ = fiscalInvoice.getCustomerCnpj();
            }
            builder.text(formattedCNPJ).setFont(1).alignCenter().print();
        } else {
            builder.text("CONSUMIDOR NAO IDENTIFICADO").setFont(1).alignCenter().print();
        }
        printSeparator(builder);
        // The access key is printed both as text and as a barcode, and the QR code uses the
        // invoice's URL.
        builder.barcode(fiscalInvoice.getInvoiceKey());
        builder.text("Consulta via leitor de QR Code").setFont(1).alignCenter().print();
        builder.qrCode(fiscalInvoice.getUrlQrcode());
        printSeparator(builder);
        // The seller line and its separator are added only when a seller name is present.
        if (fiscalInvoice.getSeller() != null && !fiscalInvoice.getSeller().isEmpty()) {
            this.buildAttendantLine(builder, fiscalInvoice.getSeller())
                    .setFont(1)
                    .alignLeft()
                    .print();
            printSeparator(builder);
        }
        // The app-name header block is written last, after the body.
        printReceiptHeader(builder, appName, this.isCopy);
        return finishReceipt(builder, this.printer.isBeep());
    }
}
