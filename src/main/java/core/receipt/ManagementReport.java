/*
 * Prints the non-fiscal management receipt for a sale. It covers an optional brand logo and
 * tracking QR code, the title, order number, customer and paid services, then dates, operator,
 * scheduling, delivery data, items, totals, balance, notes and footer. Each block is shown only
 * when its data is present. Sale flags such as totem, delivery, external delivery and closed,
 * together with the terminal's general options, decide which blocks appear. execute stores the
 * built buffer and then runs the base dispatch.
 */
package core.receipt;

import core.invoice.model.Sale;
import core.invoice.model.Customer;
import core.config.model.User;
import core.config.model.Terminal;
import core.printer.model.PrintPoint;
import core.enums.PortionSize;
import core.enums.ReportType;
import core.integration.IntegrationFactory;
import core.integration.order.ThirdPartyOrderSync;
import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;

import java.net.Socket;
import java.util.List;

public class ManagementReport extends PrintReportBase implements ReceiptFormatter { 

    private final Sale sale;
    private final PortionSize status;

    public ManagementReport(Terminal config, PrintPoint printer, Sale sale, boolean isCopy, Socket socket) {
        super(config, sale.getKey(), printer, isCopy, socket);
        this.sale = sale;
        // The manager report font size setting decides isNormalStatus, which is passed to both
        // printItems and printTotals.
        status = PortionSize.fromName(settings.getManagerReportFontSize());
    }
    
    @Override
    public ReportType getReportType() {
        return ReportType.MANAGEMENT_REPORT;
    }

    private boolean isNormalStatus() {
        return PortionSize.NORMAL.equals(status);
    }
    
    @Override
    public void execute() {
        setFooter(getPrinter().getBuffer());
        super.execute();
    }

    @Override
    public ReceiptBuilder getPrinter() {
        String userName = "-";
        User user = sale.getSeller();

        if (user != null) {
            userName = user.getName();
        }
        String tableName = "-";

        if (sale.getTableName() != null && !sale.getTableName().isEmpty()) {
            tableName = sale.getTableName();
        }

        // This local footer is the configured extra text printed near the end. It is separate from
        // the base class footer, which holds the whole receipt buffer.
        String footer = config.getGeneralOptions().getReportAdditionalInformation();
        String orderDate = "-";
        
        // An empty registration date keeps the dash instead of being formatted.
        if (!FormatUtils.isEmptyText(sale.getRegistrationDate())) {
            orderDate = FormatUtils.dateMinutesToText(sale.getRegistrationDate());
        }
       
        String appName = ThirdPartyOrderSync.getBrandLogo(config);
        ReceiptBuilder delegate = createBuilder();

        // The logo image and its trailing blank line appear only when getBrandLogo returns
        // non-empty text.
        if (!FormatUtils.isEmptyText(appName)) {
            delegate.image(appName);
            delegate.skipLine();
        }

        printLine(delegate, getWidth());
        printSeparator(delegate);
        // The tracking QR code needs an open sale, an active password panel and a non-empty panel
        // URL. Its content is the URL, a slash and the sale key, so URL U and key K encode U/K.
        if (!sale.isClosed() && config.getGeneralOptions().hasActivePasswordPanel()
                && !FormatUtils.isEmptyText(config.getGeneralOptions().getPasswordPanel().getUrl())) {
            delegate.text("Acompanhe seu pedido pelo QRCODE").setFont(1).print();
            delegate.skipLine();
            delegate.qrCode(config.getGeneralOptions().getPasswordPanel().getUrl() + "/" + sale.getKey());
            printSeparator(delegate);
        }

        // When isTypeSc is true, the auxiliary sale document disclaimer replaces the report type
        // title.
        if (sale.isTypeSc()) {
            delegate.text("DOCUMENTO AUXILIAR DE VENDA").bold().alignCenter().print();
            delegate.skipLine();
            delegate.text("NÃO É DOCUMENTO FISCAL - NÃO É VALIDO COMO RECIBO E COMO GARANTIA DE MERCADORIA - NÃO COMPROVA PAGAMENTO").bold().alignCenter().print();
        } else {
            delegate.text(getReportType().getDescription()).bold().alignCenter().print();
        }
        
        // The printed order key is the sale number, plus the source code when present: number 42
        // with source code A7 gives 42 - A7.
        String orderKey = String.valueOf(sale.getNumber());
        if (!FormatUtils.isEmptyText(sale.getSourceCode()))  {
            orderKey += " - " + sale.getSourceCode();
        }

        printOrderNumber(delegate, orderKey);
        
        Customer customer = sale.getCustomer();

        // Totem sales never show the customer. Otherwise a non-empty name prints when the customer
        // is not anonymous or is flagged as printable.
        if (!sale.isTotem() && !FormatUtils.isNull(customer)) {
            if (!FormatUtils.isEmptyText(customer.getName()) && (!customer.isAnonymous() || customer.isNamePrintable())) {
                printSeparator(delegate);
                delegate.text(customer.getName()).setFont(0).setSize(3).bold().alignCenter().print();
            }
        }

        /** Atendimento Pago */
        List<String> services = sale.getCustomerServiceNames();
        
        if (!services.isEmpty()) {
            printSeparator(delegate);
            // Several paid services get a heading and one centered line each; exactly one service
            // is folded into a single bold line.
            if (services.size() != 1) {
                delegate.text("ATENDIMENTOS PAGOS:").setFont(0).bold().alignCenter().bold().print().skipLine();
                for (String service : services) {
                    delegate.text(service).setFont(0).alignCenter().print();
                }
            } else {
                delegate.text("ATENDIMENTO PAGO: " + services.get(0)).setFont(0).bold().print();
            }
        }
        
        if (!FormatUtils.isEmptyText(sale.getExternalValidationCode())) {
            delegate.text("CODIGO DE VERIFICACAO: " + sale.getExternalValidationCode()).setFont(0).bold().print();
        }
        
        printSeparator(delegate);
        printOrderCodeDate(delegate, sale.getCode(), orderDate);
        printSeparator(delegate);

        /** Operador responsável */
        if (!sale.isTotem() && !sale.needsExternalDelivery()) {
            buildAttendantLine(delegate, userName).alignCenter().print();
            printSeparator(delegate);
        }
        
        /** Agendamento */
        if (!FormatUtils.isEmptyText(sale.getDeliveryDate())) {
            delegate.text("AGENDADO PARA:", FormatUtils.dateMinutesToText(sale.getDeliveryDate())).setFont(1).print();
            printSeparator(delegate);
        }

        /** Pedidos de integração */
        if (sale.needsExternalDelivery()) {
            delegate.text(IntegrationFactory.resolveStoreId(sale.getSource(), sale.getSourceType())).setFont(0).setSize(3).bold().alignCenter().print();
            printSeparator(delegate);
        }

        /** Endereço */
        if (sale.isDelivery()) {
            printDeliveryInfo(delegate, sale, PortionSize.fromName(settings.getCustomerAddressFontSize()));
            printSeparator(delegate);
        }

        /** Itens */
        sale.getAllItems().forEach(item -> {
            if (!item.hasServiceFee()) {
                item.setName(item.getName() + " (isento de tx. servico)");
            }
        });

        printItems(delegate, config, settings, sale.getProducts(), sale.getCombos(), false, true, isNormalStatus(), true);

        /** Totalizadores + Saldo */
        printSeparator(delegate);
        printTotals(delegate, sale, false, isNormalStatus());
        // The current balance appears only on originals, never on copies, and only when both the
        // customer and its balance are set.
        if (!isCopy && sale.getCustomer() != null && sale.getCustomer().getBalance() != null) {
            String saldo = FormatUtils.formatAmountComma(sale.getCustomer().getBalance());
            printSeparator(delegate);
            delegate.text("Saldo Atual R$", saldo).setFont(1).print();
        }
        
        /** Observações */
        if (!FormatUtils.isEmptyText(sale.getObservation())) {
            printSeparator(delegate);
            delegate.text(sale.getObservation()).setFont(0).alignCenter().print();
        }
    
        /** Rodapé (padrão) */
        if (footer != null && !footer.isEmpty()) {
            printSeparator(delegate);
            delegate.text(footer).setFont(1).alignCenter().print();
        } else if (!FormatUtils.isEmptyText(sale.getObservation())) {
            printSeparator(delegate);
        }

        delegate.skipLine();
        
        /** Espaçamento */
        if (!delegate.isReady()) {
            delegate.skipLine();
        }

        /** QR Code do rodapé */
        if (!FormatUtils.isEmptyText(config.getGeneralOptions().getEngagementQrcodeUrl())) {
            if (config.getGeneralOptions().isPrintEngagementQrcodeReport()) {
                printSeparator(delegate);
                if (!FormatUtils.isEmptyText(config.getGeneralOptions().getEngagementQrcodeTitle())) {
                    delegate.text(config.getGeneralOptions().getEngagementQrcodeTitle()).alignCenter().setFont(1).print();
                }
                delegate.skipLine();
                delegate.qrCode(config.getGeneralOptions().getEngagementQrcodeUrl());
                printSeparator(delegate);
                delegate.skipLine();
            }
        }

        if (!delegate.isReady()) {
            delegate.skipLine().skipLine();
        }

        // The receipt ends with the non-fiscal notice, then the header call with the table name,
        // which stays a dash when the sale has none.
        delegate.text("SEM VALOR FISCAL").setFont(1).alignCenter().print();
        printReceiptHeader(delegate, tableName, isCopy);
        return finishReceipt(delegate, printer.isBeep());
    }
    
}
