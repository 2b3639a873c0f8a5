package core.receipt;

import java.net.Socket;
import java.util.List;

import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.Terminal;
import core.printer.model.PrintPoint;
import core.enums.ReportType;
import core.enums.TransactionType;
import core.integration.IntegrationFactory;
import core.invoice.model.Combo;
import core.invoice.model.Customer;
import core.invoice.model.Product;
import core.invoice.model.Sale;

public class SaleOrderReceipt extends ItemListReceipt {

    private final Sale sale;

    public SaleOrderReceipt(Terminal config, PrintPoint printer, Sale sale, List<Product> products,
            List<Combo> combos, boolean copy, Socket socket) {
        super(config, sale.getKey(), printer, products, combos, copy, socket);
        this.sale = sale;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.SALE_ORDER;
    }

    @Override
    public void execute(){
        this.setFooter(this.getPrinter().getBuffer());
        super.execute();
    }

    @Override
    public ReceiptBuilder getPrinter() {
        String appName = this.sale.getAppName() == null || this.sale.getAppName().isEmpty() ?
                "-" : this.sale.getAppName();

        String date = FormatUtils.dateMinutesToText(this.sale.getRegistrationDate());

        ReceiptBuilder builder = createBuilder();

        for (int i = 0; i < this.settings.getBlankLines(); i++) {
            builder.skipLine();
        }

        if(this.config.getGeneralSetting().getPrintOptions().isShowCompanyHeader()){
            printCompanyHeader(builder, this.config.getGeneralSetting().getCompany());
            printSeparator(builder);
        }

        builder.text(this.getPrintPoint().getName())
                .highlight()
                .fullCut()
                .tab();

        if(!FormatUtils.isEmptyText(this.sale.getTableName())){
            builder.text(this.sale.getTableName())
                    .skipLines(0)
                    .spaceLine(3)
                    .bold()
                    .fullCut()
                    .tab();
        }

        // Print Order TAB Number
        String orderNumber = FormatUtils.integerToString(this.sale.getNumber(), "");
        if(!FormatUtils.isEmptyText(this.sale.getSourceCode())){
            orderNumber += (orderNumber.isEmpty() ? "" : " - ")+this.sale.getSourceCode();
        }
        printOrderNumber(builder, orderNumber);

        if(this.sale.isTotem() && this.sale.getCustomer() != null
                && this.sale.getCustomer().getName() != null){
            printSeparator(builder);
            builder.text(this.sale.getCustomer().getName())
                    .skipLines(0)
                    .spaceLine(3)
                    .bold()
                    .fullCut()
                    .tab();
        }
        printSeparator(builder);

        printOrderCodeDate(builder, this.sale.getCode(), date);
        // Customer print
        printSeparator(builder);

        Customer customer = this.sale.getCustomer();
        if (!this.sale.isTotem() && !FormatUtils.isNull(customer) &&
                !FormatUtils.isEmptyText(customer.getName()) &&
                (!customer.isCompany() || customer.isTakeAwayAllowed())) {
            builder.text("cliente: " + customer.getName()).fullCut().bold().tab();
            printSeparator(builder);
        }

        if(this.sale.needsExternalDelivery()){
            // show delivery platform
            builder.text(IntegrationFactory.resolveStoreId(this.sale.getSource(), this.sale.getSourceType()))
                    .skipLines(0)
                    .spaceLine(3)
                    .bold()
                    .fullCut()
                    .tab();
            if(!FormatUtils.isEmptyText(this.sale.getExternalComplement())){
                builder.text(this.sale.getExternalComplement())
                        .skipLines(1)
                        .spaceLine(1)
                        .bold()
                        .fullCut()
                        .tab();
            }
            printSeparator(builder);
        }

        if (this.sale.isPrintable() && !TransactionType.DELIVERY.toString().equals(this.sale.getDeliveryType())) {
            String takeAwayType = this.sale.isTakeAway() ? "RETIRADA" : "CONSUMIR NO LOCAL";
            builder.text("Forma de retirada:").skipLines(0).tab();
            builder.text(takeAwayType).highlight().tab();
            printSeparator(builder);
        } else if (this.sale.isFlgDelivery()) {
            String deliveryType = "DELIVERY";
            if (TransactionType.WITHDRAWAL.toString().equals(this.sale.getDeliveryType())) {
                deliveryType = "RETIRADA NO LOCAL";
            }
            builder.text("Forma de entrega:").skipLines(0).tab();
            builder.text(deliveryType).highlight().tab();
            printSeparator(builder);
        }

        builder.text("Qtdade  | Produto")
                .startDocument()
                .tab();

        printSeparator(builder);
        printItemsList(builder);
        printSeparator(builder);

        if (this.settings.isShowObservation() &&
                this.sale.getObservation() != null && !this.sale.getObservation().isEmpty()) {
            builder.text(this.sale.getObservation()).skipLines(0).bold().fullCut().tab();
            printSeparator(builder);
        }

        printReceiptHeader(builder, appName, this.copy);
        return printCompanyHeader(builder, this.printer.getCompany());
    }
}
