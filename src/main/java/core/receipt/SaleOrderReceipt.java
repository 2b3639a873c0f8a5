/*
 * Lays out an order ticket for a printing point from a sale and the products and combos handed to
 * ItemListReceipt, which prints them in printReceipt. The layout runs through configured blank
 * lines, an optional company header, the print point's name, an optional table name, and the order
 * number with any source code. Then come the customer name, code and date, any external delivery
 * platform, the pickup or delivery mode, the item list, an optional observation, and the app-name
 * header. execute renders the built receipt into the footer before the base class runs.
 */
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
        // The product and combo lists go to the base class, so this ticket can print a subset of
        // the sale's items.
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

        // Leading blank lines come from the print settings. A count of 0 or less adds none.
        for (int i = 0; i < this.settings.getBlankLines(); i++) {
            builder.skipLine();
        }

        if(this.config.getGeneralOptions().isHeaderCoupon()){
            printCompanyHeader(builder, this.config.getGeneralSetting().getCompany());
            printSeparator(builder);
        }

        // The first text line is the name of the target print point's configuration.
        builder.text(this.getPrinterConfig().getName())
                .bold()
                .alignCenter()
                .print();

        if(!FormatUtils.isEmptyText(this.sale.getTableName())){
            builder.text(this.sale.getTableName())
                    .setFont(0)
                    .setSize(3)
                    .bold()
                    .alignCenter()
                    .print();
        }

        // Print Order TAB Number
        String orderNumber = FormatUtils.integerToString(this.sale.getNumber(), "");
        if(!FormatUtils.isEmptyText(this.sale.getSourceCode())){
            orderNumber += (orderNumber.isEmpty() ? "" : " - ")+this.sale.getSourceCode();
        }
        printOrderNumber(builder, orderNumber);

        // Totem sales print the customer name large here. The later "cliente:" line is limited to
        // non-totem sales, so the name never appears twice.
        if(this.sale.isTotem() && this.sale.getCustomer() != null
                && this.sale.getCustomer().getName() != null){
            printSeparator(builder);
            builder.text(this.sale.getCustomer().getName())
                    .setFont(0)
                    .setSize(3)
                    .bold()
                    .alignCenter()
                    .print();
        }
        printSeparator(builder);

        printOrderCodeDate(builder, this.sale.getCode(), date);
        // Customer print
        printSeparator(builder);

        Customer customer = this.sale.getCustomer();
        // The same person-or-take-away-company rule as on the invoice receipt decides whether the
        // name is printed.
        if (!this.sale.isTotem() && !FormatUtils.isNull(customer) &&
                !FormatUtils.isEmptyText(customer.getName()) &&
                (!customer.isCompany() || customer.isTakeAwayAllowed())) {
            builder.text("cliente: " + customer.getName()).alignCenter().bold().print();
            printSeparator(builder);
        }

        // The platform label comes from IntegrationFactory using the sale's source and source
        // type. The external complement is added below it only when present.
        if(this.sale.needsExternalDelivery()){
            // show delivery platform
            builder.text(IntegrationFactory.resolveStoreId(this.sale.getSource(), this.sale.getSourceType()))
                    .setFont(0)
                    .setSize(3)
                    .bold()
                    .alignCenter()
                    .print();
            if(!FormatUtils.isEmptyText(this.sale.getExternalComplement())){
                builder.text(this.sale.getExternalComplement())
                        .setFont(1)
                        .setSize(1)
                        .bold()
                        .alignCenter()
                        .print();
            }
            printSeparator(builder);
        }

        // A printable sale that is not of delivery type shows pickup or eat-in. Otherwise a sale
        // flagged for delivery shows DELIVERY, or RETIRADA NO LOCAL when its type is WITHDRAWAL. A
        // sale that matches neither gets no mode section.
        if (this.sale.isPrintable() && !TransactionType.DELIVERY.toString().equals(this.sale.getDeliveryType())) {
            String takeAwayType = this.sale.isTakeAway() ? "RETIRADA" : "CONSUMIR NO LOCAL";
            builder.text("Forma de retirada:").setFont(0).print();
            builder.text(takeAwayType).bold().print();
            printSeparator(builder);
        } else if (this.sale.isFlgDelivery()) {
            String deliveryType = "DELIVERY";
            if (TransactionType.WITHDRAWAL.toString().equals(this.sale.getDeliveryType())) {
                deliveryType = "RETIRADA NO LOCAL";
            }
            builder.text("Forma de entrega:").setFont(0).print();
            builder.text(deliveryType).bold().print();
            printSeparator(builder);
        }

        builder.text("Qtdade  | Produto")
                .alignLeft()
                .print();

        printSeparator(builder);
        printReceipt(builder);
        printSeparator(builder);

        // The observation is printed only when the settings enable it and the text is non-empty.
        if (this.settings.isShowObservation() &&
                this.sale.getObservation() != null && !this.sale.getObservation().isEmpty()) {
            builder.text(this.sale.getObservation()).setFont(0).bold().alignCenter().print();
            printSeparator(builder);
        }

        // The app-name header block is written last, after the items and observation.
        printReceiptHeader(builder, appName, this.isCopy);
        return finishReceipt(builder, this.printer.isBeep());
    }
}
