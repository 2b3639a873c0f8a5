/*
 * Lays out the consumer receipt for an issued fiscal invoice. It starts with an optional brand
 * logo and the company details, then an optional order-tracking QR code and a label that depends
 * on the invoice type. Optional sale number and customer name follow, then code and date,
 * contingency and homologation warnings, the invoice number and access key, items and totals
 * through the shared helpers, tributes and the customer document. After those come a barcode for
 * type "59", the invoice QR code, the seller, additional information, and an optional engagement
 * QR code. execute turns the built receipt into the footer and then runs the base class.
 */
package core.receipt;

import java.net.Socket;

import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.Terminal;
import core.printer.model.PrintPoint;
import core.enums.PortionSize;
import core.enums.ReportType;
import core.integration.order.ThirdPartyOrderSync;
import core.invoice.model.FiscalInvoice;
import core.invoice.model.Sale;

public class SaleInvoiceReceipt extends PrintReportBase implements ReceiptFormatter {

    private final Sale sale;
    private final PortionSize portionSize;

    public SaleInvoiceReceipt(Terminal config, PrintPoint printer, Sale sale, boolean copy, Socket socket) {
        super(config, sale.getKey(), printer, copy, socket);
        // settings is read after super returns, so the base constructor must have set it. The
        // portion size decides the isNormalPortion flag passed to the item and total printers.
        this.portionSize = PortionSize.fromName(this.settings.getPortionName());
        this.sale = sale;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.SALE_INVOICE;
    }

    private boolean isNormalPortion() {
        return PortionSize.NORMAL.equals(this.portionSize);
    }

    @Override
    public void execute() {
        this.setFooter(this.getPrinter().getBuffer());
        super.execute();
    }

    @Override
    public ReceiptBuilder getPrinter() {
        FiscalInvoice fiscalInvoice = this.sale.getInvoice();
        // Type "59" switches the label to the SAT or MFE coupon text and adds the access-key
        // barcode near the end.
        boolean isCFe = "59".equals(fiscalInvoice.getType());
        String appName = this.sale.getAppName() == null || this.sale.getAppName().isEmpty() ?
                "-" : this.sale.getAppName();
        ReceiptBuilder builder;
        String soldToEmitter = fiscalInvoice.getAdditionalInformation();
        String date = FormatUtils.dateMinutesToText(this.sale.getRegistrationDate());
        // The logo and its blank line are printed only when a brand logo URL is configured.
        String url = ThirdPartyOrderSync.getBrandLogo(this.config);

        builder = createBuilder();
        if (!FormatUtils.isEmptyText(url)) {
            builder.image(url);
            builder.skipLine();
        }
        printCompanyDetails(builder, this.config.getGeneralSetting().getCompany(), true);
        printSeparator(builder);

        // The tracking QR code is skipped for deliveries. It needs an active password panel with a
        // non-empty URL. A panel URL U and sale key K encode "U/K".
        if(!this.sale.isDelivery() && this.config.getGeneralOptions().hasActivePasswordPanel()
                && !FormatUtils.isEmptyText(this.config.getGeneralOptions().getPasswordPanel().getUrl())) {
            builder.text("Acompanhe seu pedido pelo QRCODE").setFont(1).print();
            builder.skipLine();
            builder.qrCode(this.config.getGeneralOptions().getPasswordPanel().getUrl()+"/"+this.sale.getKey());
            printSeparator(builder);
        }

        String orderLabel = "Documento Auxiliar da Nota Fiscal de Consumidor Eletronica";
        if (isCFe) {
            orderLabel = "CUPOM FISCAL ELETRONICO - SAT";
            if(this.config.getGeneralSetting().getCompany().getAddress().isCeara()) {
                orderLabel = orderLabel.replace("SAT", "MFE");
            }
        }
        builder.text(orderLabel).setFont(1).alignCenter().print();

        // Customer or company info
        if (this.config.getGeneralOptions().isPrintSaleNumber()) {
            printOrderNumber(builder, String.valueOf(this.sale.getNumber()));
            printSeparator(builder);
        }

        // A customer name is printed only when it is present, and only for a person or for a
        // company that is allowed take-away.
        if (!FormatUtils.isNull(this.sale.getCustomer()) &&
                !FormatUtils.isEmptyText(this.sale.getCustomer().getName()) &&
                (!this.sale.getCustomer().isCompany() || this.sale.getCustomer().isTakeAwayAllowed())) {
            builder.text(this.sale.getCustomer().getName())
                    .bold()
                    .alignCenter()
                    .print();
            printSeparator(builder);
        }


        // Order code and date
        printOrderCodeDate(builder, this.sale.getCode(), date);
        printSeparator(builder);

        if (fiscalInvoice.isEmissionTypeNine()) {
            builder.text("EMITIDA EM CONTINGENCIA").bold().alignCenter().print();
        }
        // When the emission environment is "2", the no-fiscal-value homologation warning is
        // printed under the contingency line.
        if ("2".equals(fiscalInvoice.getEmissionEnvironment())) {
            builder.text("EMITIDA EM HOMOLOGACAO - SEM VALOR FISCAL").setFont(0).bold().alignCenter().print();
        }
        builder.text("N:" + fiscalInvoice.getInvoiceNumber() + " Serie:" + fiscalInvoice.getInvoiceSerie() + " "
                + fiscalInvoice.getEmissionDate() + " - Via Consumidor").setFont(1).alignCenter().print();
        builder.text("CHAVE DE ACESSO").setFont(1).alignCenter().print();
        builder.text(fiscalInvoice.getInvoiceKey()).setFont(1).bold().alignCenter().print();
        printSeparator(builder);

        // Print items
        printItems(builder, this.config, this.settings, this.sale.getProducts(), this.sale.getCombos(),
                true, true, isNormalPortion(), true);
        printSeparator(builder);

        // Print totals
        printTotals(builder, this.sale, true, isNormalPortion());
        printSeparator(builder);

        // Tax info and customer document (CPF or CNPJ)
        if (!FormatUtils.isEmptyText(fiscalInvoice.getTributes())) {
            builder.text(fiscalInvoice.getTributes()).setFont(1).alignCenter().print();
        }
        // Unlike the cancellation receipt, nothing is printed when neither CPF nor CNPJ is
        // present. A null from a formatter still falls back to the raw value.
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
        }

        if (isCFe) {
            builder.barcode(fiscalInvoice.getInvoiceKey());
        }

        builder.qrCode(fiscalInvoice.getUrlQrcode());
        printSeparator(builder);

        // Seller info
        if (fiscalInvoice.getSeller() != null && !fiscalInvoice.getSeller().isEmpty()) {
            this.buildAttendantLine(builder, fiscalInvoice.getSeller())
                    .setFont(1)
                    .alignLeft()
                    .print();
            printSeparator(builder);
        }

        // The additional information is printed without an emptiness check, so even an empty value
        // produces a line and a separator.
        builder.text(soldToEmitter).setFont(1).alignLeft().print();
        printSeparator(builder);
        // The engagement QR code needs both a URL and the NFC-e print flag. Its title is optional,
        // and two blank lines follow the code.
        if (!FormatUtils.isEmptyText(this.config.getGeneralOptions().getEngagementQrcodeUrl())
                && this.config.getGeneralOptions().isPrintEngagementQrcodeNfce()) {
            if (!FormatUtils.isEmptyText(this.config.getGeneralOptions().getEngagementQrcodeTitle())) {
                builder.text(this.config.getGeneralOptions().getEngagementQrcodeTitle())
                        .alignCenter()
                        .setFont(1)
                        .print();
            }
            builder.skipLine();
            builder.qrCode(this.config.getGeneralOptions().getEngagementQrcodeUrl());
            printSeparator(builder);
            builder.skipLine().skipLine();
        }
        // The app-name header block comes last, after the optional engagement section.
        printReceiptHeader(builder, appName, this.isCopy);
        return finishReceipt(builder, this.printer.isBeep());
    }
}
