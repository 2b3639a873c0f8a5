/*
 * Builds the text of printed sale receipts on a ReceiptBuilder: server and system headers, company
 * and delivery details, item lists with removed components, attributes and additionals, combo
 * groups, totals and payment blocks. Implementers supply the builder, the company profile, the
 * paper width and the basic header, divider, spacer, blank-line and ruled-line printers. The
 * default methods combine those with ReceiptBuilder text blocks, each set up with font, size, bold
 * and alignment and then printed. Many branches test printer.isReady() and switch to shorter
 * labels and tighter indentation. Columns are lined up by padding strings with repeat, and
 * finishReceipt cuts the paper and closes the document.
 */
package core.receipt;

import br.com.mibezo.core.ReceiptBuilder;
import core.beerpass.net.Address;
import core.beerpass.net.Company;
import core.beerpass.net.CompanyConfig;
import core.beerpass.net.CompanyProfile;
import core.config.model.Terminal;
import core.invoice.model.Additional;
import core.invoice.model.Attribute;
import core.invoice.model.AttributeOption;
import core.invoice.model.Combo;
import core.invoice.model.Customer;
import core.invoice.model.OptionalAttribute;
import core.invoice.model.Payment;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.model2.PrintSettings;
import core.data.mongo.InvoiceSettingsRepository;
import core.enums.PortionSize;
import core.enums.TransactionType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import app.system.FormatUtils;

/**
 * Contract for receipt layouts: the abstract methods give the target builder, company data, width
 * and basic spacing lines, and every default method builds its section from them.
 */
public interface ReceiptFormatter {
    public ReceiptBuilder getPrinter();
    /**
     * Company profile read by printSystemFooter; a null result is allowed and selects the fallback
     * footer text.
     */
    public CompanyProfile getCompany();

    /**
     * Concatenates unit the given number of times by appending in a loop; a count of zero or less
     * appends nothing and returns an empty string, so a computed gap that is not positive adds no
     * spaces.
     */
    default String repeat(String unit, int times) {

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < times; i++) {
            result.append(unit);
        }
        return result.toString();
    }

    /**
     * Paper width in columns, passed by printSeparator to printLine.
     */
    public int getWidth();

    public ReceiptBuilder printLine(ReceiptBuilder printer, int length);

    public ReceiptBuilder printHeader(ReceiptBuilder printer);

    public ReceiptBuilder printDivider(ReceiptBuilder printer);

    public ReceiptBuilder printSpacer(ReceiptBuilder printer);

    public ReceiptBuilder printBlankLine(ReceiptBuilder printer);

    /**
     * Returns an unprinted font-1 block so the caller can choose alignment. The left part is the
     * optional label plus " - Server" (just "Server" when the label is null or empty). The right
     * part is the optional version literal, then "Reimp:"/"Imp:" on a ready printer or
     * "Reimpressao: "/"Impressao: " otherwise, then the current local date and time. Example:
     * label "Caixa", reprint true, printer not ready gives "Caixa - Server" and " Reimpressao:
     * <now>".
     */
    default ReceiptBuilder.TextBlock buildServerHeader(ReceiptBuilder printer, String string, boolean version, boolean reprint) {
        return printer.text(
                (string != null && !string.isEmpty() ? string + " - " : "") + "Server",
                (version ? " 2.12.19" : "") + " " +
                        (reprint ? "Rei" : "I") + (printer.isReady() ? "mp:" : "mpressao: ") +
                        FormatUtils.nowDateTimeLocal()
        ).setFont(1);
    }

    /**
     * Returns the attendant block unprinted so the caller can align it; a null name is
     * concatenated as the text "null".
     */
    default ReceiptBuilder.TextBlock buildAttendantLine(ReceiptBuilder printer, String name) {
        return printer.text("Atendente: " + name).setFont(1);
    }

    /**
     * Same pattern as the attendant line: unprinted font-1 block, and a null name prints as
     * "null".
     */
    default ReceiptBuilder.TextBlock buildOperatorLine(ReceiptBuilder printer, String operatorName) {
        return printer.text("Operador: " + operatorName).setFont(1);
    }

    /**
     * Prints the implementer's header, then a font-1 line of "-", then printLine at the full
     * width; because printHeader runs first, every separator also repeats whatever the header
     * emits.
     */
    default ReceiptBuilder printSeparator(ReceiptBuilder receiptBuilder) {
        int receiptWidth = getWidth();

        printHeader(receiptBuilder);
        // The builder returned by print() is the one printLine writes to and the one handed back,
        // so callers continue on it.
        ReceiptBuilder ptr = receiptBuilder
                .textLine("-")
                .setFont(1)
                .print();
        printLine(ptr, receiptWidth);

        return ptr;
    }

    /**
     * Line of "|" characters used as the top and bottom edge of the boxed payment blocks in
     * printTotals.
     */
    default ReceiptBuilder printPipeLine(ReceiptBuilder printer) {
        return printer.textLine("|").setFont(1).print();
    }

    /**
     * Centered underscore line, used in printTotals as a signature line above the customer's name.
     */
    default ReceiptBuilder printUnderscoreLine(ReceiptBuilder printer) {
        return printer.textLine("_").alignCenter().setFont(1).print();
    }

    /**
     * A ready printer gets code and sale date on two centered lines; otherwise both share one
     * two-part line with shortened labels.
     */
    default void printOrderCodeDate(ReceiptBuilder printer, String codigo, String date) {
        if (printer.isReady()) {
            printer.text("Codigo: " + codigo).setFont(1).alignCenter().print();
            printer.text("Data Venda: " + date).setFont(1).alignCenter().print();
        } else {
            printer.text("Codigo:" + codigo, " Dt. Venda:" + date).setFont(1).alignCenter().print();
        }
    }

    /**
     * A ready printer gets label and number as one bold-large two-part line; otherwise the label,
     * a blank line, then the number on its own line.
     */
    default void printOrderNumber(ReceiptBuilder printer, String orderNumber) {
        if (printer.isReady()) {
            printer.text(
                            "Pedido/Venda:",
                            orderNumber
                    )
                    .setFont(0).boldLarge().alignCenter().print();
        } else {
            printer.text("N. Pedido/Venda:").setFont(0).boldLarge().alignCenter().print();
            printer.skipLine();
            // Size 3 for numbers up to 10 characters and size 0 for longer ones; for example
            // "12345" prints at size 3, while an 11-character number drops to size 0.
            printer.text(orderNumber).setFont(0).setSize(orderNumber.length() > 10 ? 0 : 3).bold().alignCenter().print();
        }
    }

    /**
     * Builds the bold font-1 footer with the version literal as its right part. With a company
     * profile it starts from "Sistema", replaces it with the trade name and appends the website.
     * Without a profile it appends a fixed partner text in partner mode, otherwise a fixed vendor
     * text whose name part is left out on a ready printer.
     */
    default void printSystemFooter(ReceiptBuilder printer) {

        String appNameTempor = "Sistema";

        if (getCompany() != null) {
            // A null trade name keeps "Sistema", but an empty one replaces it, leaving the footer
            // to start with the website part or be empty.
            if (getCompany().getTradeName() != null) {
                appNameTempor = getCompany().getTradeName();
            }
            if (getCompany().getWebsite() != null && !getCompany().getWebsite().isEmpty()) {
                String webSiteName = getCompany().getWebsite().replace("http://", "").replace("https://", "");
                appNameTempor += " - " + webSiteName;
            }
        } else if (FormatUtils.isPartnerMode()) {
            appNameTempor += " PARTNER - partner.example";
        } else {
            appNameTempor += printer.isReady() ? "" : " ExampleSoft";
            appNameTempor += " - examplesoft.example";
        }

        printer.text(appNameTempor, "2.12.19").setFont(1).alignLeft().bold().print();
    }

    /**
     * Opening sequence: space, centered server header, separator, system footer, separator. The
     * builder from the last separator is returned so the caller continues below it.
     */
    default ReceiptBuilder printReceiptHeader(ReceiptBuilder printer, String string, boolean reprint){

        printer.spaceLine(40);
        buildServerHeader(printer, string, false, reprint).alignCenter().print();
        printSeparator(printer);
        printSystemFooter(printer);

        return printSeparator(printer);
    }

    /**
     * Finalize a receipt print job with optional beep signal.
     *
     * @param printer ReceiptBuilder instance.
     * @param beep Whether to emit an audible beep.
     * @return ReceiptBuilder completed receipt builder.
     */
    default ReceiptBuilder finishReceipt(ReceiptBuilder printer, boolean beep) {
        // The cut and the optional beep are sent before endDocument, so both fall inside the
        // document being closed.
        printer.fullCut();
        if (beep) {
            printer.beep();
        }
        printer.endDocument();
        return printer;
    }

    /**
     * Prints the item count, the sub-total and the fee lines when they are needed, the bold total,
     * then the payment section. largeReceipt moves these lines from font 0 to font 1.
     * onlyMyProducts hides the delivery and service fee lines and prints their sum as one "Valor
     * Outras Despesas" line. It also skips the totem and delivery blocks and the signature line.
     */
    default void printTotals(ReceiptBuilder printer, Sale sale, boolean onlyMyProducts, boolean largeReceipt) {

        final int currentReceiptFont = largeReceipt ? 1 : 0;

        // The sub-total text comes from getItemsQuantityString; each value is passed through
        // formatAmountComma before printing.
        String subTotal = FormatUtils.formatAmountComma(sale.getItemsQuantityString());
        String discountText = FormatUtils.formatAmountComma(sale.getDiscountText());
        String totalValueText = FormatUtils.formatAmountComma(sale.getTotalValueText());

        printer.text("Qnt. Total de Itens:", sale.getProductsQuantityTotal()).setFont(currentReceiptFont).print();

        // The sub-total is printed only when something sits between it and the total: a non-zero
        // discount, delivery fee or service fee.
        if (FormatUtils.isNonZeroText(sale.getDiscountText())
                || FormatUtils.isNonZeroText(sale.getDeliveryTaxText())
                || FormatUtils.isNonZeroText(sale.getTaxValueText())) {

            printer.text("Sub-total R$", subTotal).setFont(currentReceiptFont).print();
        }

        if (FormatUtils.isNonZeroText(sale.getDiscountText())) {

            printer.text("Total de Descontos R$", discountText).setFont(currentReceiptFont).print();
        }

        // Running sum of delivery fee and service fee, printed only as the combined onlyMyProducts
        // line; for example, a delivery fee of 5 and a service fee of 3 print as one line of 8.
        BigDecimal totalOtherExpenses = BigDecimal.ZERO;

        if (FormatUtils.isNonZeroText(sale.getDeliveryTaxText())) {

            String deliveryTaxRealText = sale.getDeliveryTaxText();

            totalOtherExpenses = totalOtherExpenses.add(FormatUtils.parseDecimalOrZero(deliveryTaxRealText));

            if (!onlyMyProducts) printer.text(
                    "Taxa de Entrega R$",
                    FormatUtils.formatAmountComma(deliveryTaxRealText)
            ).setFont(currentReceiptFont).print();
        }

        if (FormatUtils.isNonZeroText(sale.getTaxValueText())) {

            String taxValueRealText = sale.getTaxValueText();

            totalOtherExpenses = totalOtherExpenses.add(FormatUtils.parseDecimalOrZero(taxValueRealText));

            if (!onlyMyProducts) {

                // The service-fee base from getTotalValueToTax gets its own line only when
                // non-zero, while the fee line below always prints once the fee itself is
                // non-zero.
                String totalValueToTax = FormatUtils.doubleToDecimalOrZero(sale.getTotalValueToTax()).toPlainString();

                if (FormatUtils.isNonZeroText(totalValueToTax)) {

                    printer.text(
                            "Sub-total para Taxa de Servico R$",
                            FormatUtils.formatAmountComma(totalValueToTax)
                    ).setFont(currentReceiptFont).print();
                }

                printer.text(
                        "Taxa de Servico R$",
                        FormatUtils.formatAmountComma(taxValueRealText)
                ).setFont(currentReceiptFont).print();
            }
        }

        if (onlyMyProducts && FormatUtils.isNonZeroDecimal(totalOtherExpenses)) {

            printer.text(
                    "Valor Outras Despesas R$",
                    FormatUtils.formatAmountComma(totalOtherExpenses.toPlainString())
            ).setFont(currentReceiptFont).print();
        }

        printer.skipLine();
        printer.text("VALOR TOTAL R$", totalValueText).setFont(currentReceiptFont).bold().print();

        // With no payments the receipt ends at the total line.
        if (!sale.getPayments().isEmpty()) {

            // Set only when the totem block boxes a cash payment; together with deliveryProcessed
            // it decides whether the generic payment table is printed.
            boolean oneInDinheiroProcessed = false;

            if (!onlyMyProducts && sale.isTotem()) {
                String formaRetirada = "COMER NO LOCAL";

                // getTakeAway is a Boolean checked for null; null or false keeps "COMER NO LOCAL".
                if (sale.getTakeAway() != null && sale.getTakeAway()) formaRetirada = "RETIRADA";

                // Reassigned so that the following lines continue on the builder printSeparator
                // returned.
                printer = printSeparator(printer);

                printer.text("Forma de retirada:").setFont(0).print();
                printer.text(formaRetirada).boldLarge().print();

                // Only the first payment with code "1" is boxed and the break stops the loop
                // there; other payments are not listed in this block. If no such payment exists,
                // the flag stays false and the generic table still prints.
                for (Payment payment : sale.getPayments()) {
                    if (!payment.getPaymentCode().equals("1")) continue;

                    oneInDinheiroProcessed = true;

                    // "Troco para" shows getExchangeFor formatted as currency, or "Nao informado"
                    // when absent; the change itself defaults to "0" when getChangeValue is null.
                    String trocoPara = sale.getChangeValue() == null ? "0" : sale.getChangeValue();
                    String valorRecebido = "Nao informado";

                    if (sale.getExchangeFor() != null && !sale.getExchangeFor().isEmpty()) {
                        valorRecebido = FormatUtils.formatCurrencyText(sale.getExchangeFor());
                    }

                    printer.skipLine();
                    printSpacer(printer);
                    // Box layout: blank line, spacer, pipe line, divider, contents, divider, pipe
                    // line. Each builder returned by printPipeLine is carried forward as printer.
                    ReceiptBuilder __printer = printPipeLine(printer);
                    printDivider(__printer);

                    __printer.text("PAGAMENTO EM DINHEIRO").boldLarge().print();
                    __printer.skipLine();

                    __printer.text("Troco para: " + valorRecebido).setFont(0).print();
                    __printer.skipLine();
                    printSpacer(__printer);

                    __printer.text("Troco do cliente: R$" + FormatUtils.formatAmountComma(trocoPara)).setFont(0).bold().print();

                    printDivider(__printer);
                    printer = printPipeLine(__printer);

                    break;
                }
            }

            boolean deliveryProcessed = false;

            // Runs for sales needing external delivery unless onlyMyProducts. deliveryProcessed is
            // set before the loop, so the generic table is skipped even if the loop prints
            // nothing.
            if (!onlyMyProducts && sale.needsExternalDelivery()) {

                deliveryProcessed = true;

                String formaRetirada = "DELIVERY";

                // "DELIVERY" when getDeliveryType equals TransactionType.DELIVERY's string.
                // Otherwise "RETIRADA NO LOCAL", which printable sales narrow to "RETIRADA" or
                // "CONSUMIR NO LOCAL" by isTakeAway.
                if (!TransactionType.DELIVERY.toString().equals(sale.getDeliveryType())) {
                    formaRetirada = "RETIRADA NO LOCAL";

                    if (sale.isPrintable()) {
                        if (sale.isTakeAway()) {
                            formaRetirada = "RETIRADA";
                        } else {
                            formaRetirada = "CONSUMIR NO LOCAL";
                        }
                    }
                }

                printSeparator(printer);

                printer.text("Forma de entrega:").setFont(0).print();
                printer.text(formaRetirada).boldLarge().print();

                // Every payment is listed: type "ONLINE" as one bold line with its installment
                // total, and every other type inside a pipe and divider box.
                for (Payment payment : sale.getPayments()) {

                    if ("ONLINE".equals(payment.getType())) {

                        printer.skipLine();
                        printer.text("PAGAMENTO ONLINE: R$" + FormatUtils.formatAmountComma(payment.getInstallmentsTotal())).setFont(0).bold().print();

                    } else {

                        printer.skipLine();
                        printSpacer(printer);
                        ReceiptBuilder __printer = printPipeLine(printer);
                        printDivider(__printer);

                        // A cash box shows the installment total as "Valor", then "Troco para"
                        // (exchangeFor or "Nao informado"), then "Troco" only when the change text
                        // is non-empty.
                        if ("1".equals(payment.getPaymentCode())) {

                            String valorRecebido = "Nao informado";

                            if (sale.getExchangeFor() != null && !sale.getExchangeFor().isEmpty()) {
                                valorRecebido = FormatUtils.formatCurrencyText(sale.getExchangeFor());
                            }

                            __printer.text("PAGAMENTO EM DINHEIRO").boldLarge().print();
                            __printer.skipLine();
                            __printer.text("Valor: R$" + FormatUtils.formatAmountComma(payment.getInstallmentsTotal())).setFont(0).bold().print();
                            __printer.skipLine();
                            printSpacer(__printer);
                            __printer.text("Troco para: " + valorRecebido).setFont(0).print();

                            String troco = sale.getChangeValue();

                            if (!FormatUtils.isEmptyText(troco)) {

                                __printer.skipLine();
                                __printer.text("Troco: " + FormatUtils.formatCurrencyText(troco)).setFont(0).print();
                            }
                        } else {
                            // A non-cash payment with an empty method name still gets its box
                            // edges, but nothing inside them.
                            if (!FormatUtils.isEmptyText(payment.getPaymentMethod())) {
                                __printer.text(payment.getPaymentMethod()).boldLarge().print();
                                __printer.skipLine();
                                printSpacer(__printer);
                                __printer.text("Valor: R$" + FormatUtils.formatAmountComma(payment.getInstallmentsTotal())).setFont(0).bold().print();
                            }
                        }

                        printDivider(__printer);
                        printer = printPipeLine(__printer);
                    }
                }
            }

            // Generic table, printed when no totem cash box and no delivery block ran: a header
            // row, one row per payment, an optional change row and an optional signature line.
            if (!oneInDinheiroProcessed && !deliveryProcessed) {

                ReceiptBuilder __printer = printSeparator(printer);

                __printer.text("FORMA DE PAGAMENTO", "VALOR R$").setFont(0).bold().print();

                boolean isCreditoParcelado = false;

                for (Payment payment : sale.getPayments()) {

                    String payCode = payment.getPaymentCode();
                    String installmentsTotal = FormatUtils.formatAmountComma(payment.getInstallmentsTotal());

                    // For cash rows the amount shown is getOriginalValueReceivedCash when that
                    // text is non-empty, instead of the installment total.
                    if (payCode.equals("1")
                            && sale.getOriginalValueReceivedCash() != null
                            && !sale.getOriginalValueReceivedCash().isEmpty()) {

                        installmentsTotal = FormatUtils.formatAmountComma(sale.getOriginalValueReceivedCash());
                    }

                    // Codes "12" and "13" set isCreditoParcelado, which enables the signature line
                    // after the table.
                    if (payCode.equals("12") || payCode.equals("13")) {
                        isCreditoParcelado = true;
                    }

                    __printer.text(paymentName(payment, onlyMyProducts), installmentsTotal).setFont(0).bold().print();
                }

                // new BigDecimal throws NumberFormatException on non-numeric change text; a zero
                // value such as "0.00" has signum 0 and prints no change row.
                if (sale.getChangeValue() != null && !sale.getChangeValue().isEmpty() && new BigDecimal(sale.getChangeValue()).signum() != 0) {

                    __printer.text("Troco", FormatUtils.formatAmountComma(sale.getChangeValue())).setFont(1).bold().print();
                }

                // Signature line: underscores, then the centered customer name. It needs
                // onlyMyProducts off, a code "12"/"13" payment, a customer and a non-empty name.
                if (!onlyMyProducts && isCreditoParcelado && sale.getCustomer() != null) {

                    String name = sale.getCustomer().getName();

                    if (!FormatUtils.isEmptyText(name)) {
                        __printer.skipLine();
                        printUnderscoreLine(__printer);
                        __printer.text(name).alignCenter().print();
                    }
                }
            }
        }
    }

    /**
     * A non-null payment method name wins, with " - brand" appended when a brand is set. Otherwise
     * the code picks a fixed label, and unknown codes give "Outros". Example: method null, code
     * "3", brand "X" gives "Cartao de Credito - X". Codes "1" and "12" ignore the brand, and "13"
     * falls through to "Outros".
     */
    default String paymentName(Payment payment, boolean onlyMyProducts) {

        String cardBrand = "";

        if (payment.getCardBrand() != null && !payment.getCardBrand().isEmpty()) {
            cardBrand = " - " + payment.getCardBrand();
        }

        if (payment.getPaymentMethod() != null) {
            return payment.getPaymentMethod() + cardBrand;
        }

        String payCode = payment.getPaymentCode();

        if (payCode.equals("1")) {

            return "Dinheiro";

        } else if (payCode.equals("3")) {

            return "Cartao de Credito" + cardBrand;

        } else if (payCode.equals("4")) {

            return "Cartao de Debito" + cardBrand;

        } else if (payCode.equals("9") || payCode.equals("10")) {

            return "Voucher" + cardBrand;

        } else if (payCode.equals("12")) {

            return "Credito em Loja";
        }

        return "Outros";
    }

    /**
     * Optional production column heading, a separator, then the top-level products, then the
     * combos. With onlyMyProducts each combo is flattened into its products, repeated once per
     * whole unit of combo quantity and numbered on from the products, and the method returns.
     * Otherwise the combos go to printProductGroups as titled groups.
     */
    default void printItems(ReceiptBuilder printer,
                            Terminal terminal,
                            PrintSettings printSettings,
                            List<Product> products,
                            List<Combo> combos,
                            boolean onlyMyProducts,
                            boolean largeReceipt,
                            boolean albaraRequest,
                            boolean production) {

        boolean invoiceWithoutAttributeName = printSettings.isInvoiceWithoutAttributeName();

        // The column heading is printed only for production; a large receipt on a ready printer
        // gets the short heading, and the others get headings that depend on onlyMyProducts and
        // largeReceipt.
        if (production) {
            if (largeReceipt && printer.isReady()) {
                printer.text(
                        "# | DESC",
                        "| QTD | VL UN | VL TT"
                ).setFont(1).print();
            } else {
                printer.text(
                        (onlyMyProducts ? "# | " : "") + "COD | DESC",
                        "| QTD | UN " + (largeReceipt ? "| VL UN R$ | VL ITEM R$" : "")
                ).setFont(1).print();
            }
        }

        printSeparator(printer);

        ReceiptBuilder _printer = printItemList(
                printer,
                terminal,
                products,
                null,
                onlyMyProducts,
                largeReceipt,
                0,
                albaraRequest,
                invoiceWithoutAttributeName
        );

        // Numbering continues from the product count: with 3 products and a combo of 2 products at
        // quantity 2, the combo rows are numbered 4, 5, then 6, 7.
        if (onlyMyProducts) {
            int i = products.size();
            for (Combo combo : combos) {
                // intValue truncates: quantity "2.5" repeats the combo twice and "0.5" not at all;
                // non-numeric text throws NumberFormatException.
                for (int x = 0; x < new BigDecimal(combo.getQuantity()).intValue(); x++) {
                    _printer = printItemList(
                            _printer,
                            terminal,
                            combo.getProducts(),
                            null,
                            true,
                            largeReceipt,
                            i,
                            albaraRequest,
                            invoiceWithoutAttributeName
                    );
                    i += combo.getProducts().size();
                }
            }
            return;
        }

        printProductGroups(_printer, terminal, combos, largeReceipt, albaraRequest, invoiceWithoutAttributeName);
    }

    /**
     * Builds the right-hand quantity and value text of an item row. Without onlyMyProducts only
     * quantity and unit are used, e.g. "2" and "UN" give "2" plus 6-2=4 spaces plus "UN". With
     * onlyMyProducts the columns are built right to left, the total last and rightmost. The
     * androidReceipt variant drops the unit column.
     */
    default String formatItemLine(String qntText,
                                  String unidText,
                                  String valorUnText,
                                  String valorTotalText,
                                  boolean onlyMyProducts,
                                  boolean largeReceipt,
                                  boolean androidReceipt) {

        String result;

        if (onlyMyProducts) {

            // Despite the names, valorUnitRealText holds the formatted total and valorRealText the
            // formatted unit value.
            String valorUnitRealText = FormatUtils.formatAmountComma(valorTotalText);
            String valorRealText = FormatUtils.formatAmountComma(valorUnText);

            if (androidReceipt) {

                // Example with a 4-character unit value and a 5-character total: unit value, 7-5=2
                // spaces, total (11 characters); since 11<14, the quantity follows with 15-11=4
                // spaces before it.
                result = (valorUnitRealText.length() >= 8)
                        ? valorRealText + " " + valorUnitRealText
                        : valorRealText + repeat(" ", 7 - valorUnitRealText.length()) + valorUnitRealText;

                result = (result.length() >= 14)
                        ? qntText + " " + result
                        : qntText + repeat(" ", 15 - result.length()) + result;

            } else {

                // Example with small print, unit value "5,00" and total "10,00": 9-5=4 spaces give
                // a 13-character string. With unit "UN" and 18-13=5 spaces it grows to 20
                // characters. With quantity "2" and 22-20=2 spaces it becomes "2  UN     5,00
                // 10,00". Any piece already at its width threshold is joined with one space
                // instead.
                valorUnitRealText = (valorUnitRealText.length() >= (largeReceipt ? 12 : 8))
                        ? valorRealText + " " + valorUnitRealText
                        : valorRealText + repeat(" ", (largeReceipt ? 13 : 9) - valorUnitRealText.length()) + valorUnitRealText;

                valorUnitRealText = (valorUnitRealText.length() >= (largeReceipt ? 23 : 17))
                        ? unidText + " " + valorUnitRealText
                        : unidText + repeat(" ", (largeReceipt ? 24 : 18) - valorUnitRealText.length()) + valorUnitRealText;

                result = (valorUnitRealText.length() >= (largeReceipt ? 28 : 21))
                        ? qntText + " " + valorUnitRealText
                        : qntText + repeat(" ", (largeReceipt ? 29 : 22) - valorUnitRealText.length()) + valorUnitRealText;
            }

        } else {

            // valorTotalText is overwritten with the unit, so this branch prints no unit value or
            // total.
            valorTotalText = unidText;
            result = (valorTotalText.length() >= 5)
                    ? qntText + " " + valorTotalText
                    : qntText + repeat(" ", 6 - valorTotalText.length()) + valorTotalText;
        }

        return result;
    }

    /**
     * For each combo: a title line with the code, a gap and the name; the combo's products as
     * indented sub lines via printItemList; then a value line from formatItemLine using the
     * combo's quantity, unit, unit value and total.
     */
    default void printProductGroups(ReceiptBuilder mPrinter,
                                    Terminal terminal,
                                    List<Combo> combos,
                                    boolean onlyMyProducts,
                                    boolean largeReceipt,
                                    boolean invoiceWithoutAttributeName) {

        // Here androidReceipt needs both onlyMyProducts and a ready printer.
        boolean androidReceipt = onlyMyProducts && mPrinter.isReady();

        for (Combo combo : combos) {

            String padding = repeat(" ", 10);
            String qntSpace = " ";
            String qntText = combo.getCode();

            if (androidReceipt) {
                padding = repeat(" ", 4);
            }

            if (!androidReceipt) {
                qntText = " " + qntText;
            }

            // The code is padded so the name starts at column 9. Example: " C12" (4 characters)
            // gets 5 spaces. A code of 8 or more characters keeps one space and instead widens the
            // sub-line indent to its length plus one.
            if (qntText.length() >= 8) {
                padding = repeat(" ", qntText.length() + 1);
            } else {
                qntSpace = repeat(" ", 9 - qntText.length());
            }

            if (largeReceipt) {

                mPrinter.text(qntText + qntSpace + combo.getName()).setFont(1).alignLeft().print();

            } else {

                mPrinter.text((qntText + qntSpace + combo.getName()).toUpperCase()).setSize(0).bold().alignLeft().print();
            }

            mPrinter = printItemList(
                    mPrinter,
                    terminal,
                    combo.getProducts(),
                    padding,
                    false,
                    onlyMyProducts,
                    0,
                    largeReceipt,
                    invoiceWithoutAttributeName
            );

            // The title variables are reused for the value line: quantity, unit for display, unit
            // value, and the total in valorText.
            qntText = combo.getQuantity();
            qntSpace = combo.getUnitForDisplay();
            padding = combo.getUnitaryValueText();
            String valorText = combo.getTotalValueText();

            if (largeReceipt) {
                mPrinter.text("", formatItemLine(qntText, qntSpace, padding, valorText, onlyMyProducts, true, androidReceipt)).setFont(1).alignLeft().print();
            } else {
                mPrinter.text("", formatItemLine(qntText, qntSpace, padding, valorText, onlyMyProducts, false, androidReceipt)).setSize(0).bold().alignLeft().print();
            }
        }
    }

    /**
     * Prints each product and returns the builder. A null padding means top-level rows: code or
     * position, name, and a value line. A non-null padding means combo sub lines of the form
     * padding + "- qty unit name". Detail lines for removed components, attributes and additionals
     * share one indent, itemPadding.
     */
    default ReceiptBuilder printItemList(ReceiptBuilder mPrinter,
                                         Terminal terminal,
                                         List<Product> products,
                                         String padding,
                                         boolean onlyMyProducts,
                                         boolean largeReceipt,
                                         int position,
                                         boolean albaraRequest,
                                         boolean invoiceWithoutAttributeName) {

        // In this method androidReceipt depends on largeReceipt and a ready printer.
        boolean androidReceipt = largeReceipt && mPrinter.isReady();

        for (Product product : products) {
            String content, width = " ";
            // Indentation for the sub lines of this product.
            String itemPadding;
            String productName;

            if (padding == null) {

                // Default indent for detail lines: 3 spaces on android, 11 with onlyMyProducts,
                // otherwise 10; widened below when the code column overflows.
                itemPadding = repeat(" ", androidReceipt
                        ? 3
                        : (onlyMyProducts ? 11 : 10));

                content = product.getCode();

                // A product with no code shows "-" in the code column.
                if (content == null) {
                    content = "-";
                }

                if (onlyMyProducts) {

                    // position is a copy of the caller's int, so incrementing it here numbers rows
                    // from the passed start plus one without changing the caller's counter.
                    // Example: position 1 and code "123" give "1   123", padded to 4 characters
                    // before the code.
                    position++;

                    if (String.valueOf(position).length() >= 3) {
                        content = position + " " + content;
                    } else {
                        content = position + repeat(" ", 4 - String.valueOf(position).length()) + content;
                    }

                } else if (!androidReceipt) {

                    content = "  " + content;
                }

                // Column where the name starts: after 4 characters on android, 9 with
                // onlyMyProducts, otherwise 8.
                int tempPad = 8;

                if (androidReceipt) {

                    tempPad = 4;

                } else if (onlyMyProducts) {

                    tempPad = 9;
                }

                // Example: code "45" without onlyMyProducts becomes "  45" (4 characters), so
                // 8+1-4=5 spaces follow and the name starts at column 9. A 9-character code gets
                // one space, and its detail indent becomes 10 spaces.
                if (content.length() >= tempPad) {
                    itemPadding = repeat(" ", content.length() + 1);
                } else {
                    width = repeat(" ", tempPad + 1 - content.length());
                }

                StringBuilder notes = new StringBuilder();

                // With onlyMyProducts, attribute options are folded into the name line as " -
                // option" pieces rather than printed as separate lines.
                if (onlyMyProducts && !product.getAttributes().isEmpty()) {
                    for (Attribute currentAttr : product.getAttributes()) {
                        for (AttributeOption option : currentAttr.getOptions()) {
                            notes.append(" - ").append(option.getName());
                        }
                    }
                }

                productName = content + width + product.getName() + notes;

                // Simple product (no components, no additionals, and no attributes unless
                // onlyMyProducts): name and value text go in one two-part line, and continue skips
                // the detail and trailing value lines.
                if ((onlyMyProducts || product.getAttributes().isEmpty()) && product.getComponents().isEmpty() && product.getAdditionals().isEmpty()) {

                    String qntText = product.formatValue(null);
                    String qntSpace = product.getUnitForDisplay();
                    String unText = product.getUnitaryValueText();
                    String valorText = product.getTotalValueText();

                    if (albaraRequest) {
                        mPrinter.text(productName, formatItemLine(qntText, qntSpace, unText, valorText, largeReceipt, true, androidReceipt)).setFont(1).alignLeft().print();
                    } else {
                        mPrinter.text(productName.toUpperCase(), formatItemLine(qntText, qntSpace, unText, valorText, largeReceipt, false, androidReceipt)).setSize(0).bold().alignLeft().print();
                    }
                    continue;
                }
            } else {
                // Sub line example: 10-space padding, quantity "1", unit "UN" and name "Suco" give
                // "          - 1 UN Suco"; its detail lines are indented one space further.
                productName = product.formatValue(null) + " " + product.getUnitForDisplay();
                productName = padding + "- " + productName + " " + product.getName();

                // Throughout this method albaraRequest keeps the original case in font 1, while
                // other receipts use upper case, size 0 and bold.
                if (!albaraRequest) {
                    productName = productName.toUpperCase();
                }

                itemPadding = padding + " ";
            }

            if (albaraRequest)
                mPrinter.text(productName).setFont(1).alignLeft().print();
            else
                mPrinter.text(productName).setSize(0).bold().alignLeft().print();

            // Removed components are joined on one line: itemPadding + "- SEM a, SEM b".
            if (!onlyMyProducts
                    && !product.getRemovedComponents().isEmpty()) {

                StringBuilder notes = new StringBuilder();

                for (OptionalAttribute removedComponent : product.getRemovedComponents()) {
                    if (notes.toString().isEmpty()) {
                        notes.append(itemPadding).append("- SEM ").append(removedComponent.getName());
                    } else {
                        notes.append(", SEM ").append(removedComponent.getName());
                    }

                }

                if (albaraRequest)
                    mPrinter.text(notes.toString()).setFont(1).alignLeft().print();
                else
                    mPrinter.text(notes.toString().toUpperCase()).setSize(0).bold().alignLeft().print();
            }

            // Each attribute with options prints an optional name line, then one line listing all
            // its options separated by commas.
            if (!onlyMyProducts && !product.getAttributes().isEmpty()) {

                for (Attribute attribute : product.getAttributes()) {

                    if (attribute.getOptions().isEmpty()) {
                        continue;
                    }

                    String itemPrintName = itemPadding + "- " + attribute.getName();

                    if (!invoiceWithoutAttributeName) {
                        if (albaraRequest) {
                            mPrinter.text(itemPrintName).setFont(1).alignLeft().print();
                        } else {
                            mPrinter.text(itemPrintName).setSize(0).bold().alignLeft().print();
                        }
                    }

                    // Numbering and grouping come from the terminal's general options. With
                    // dynamic print on and a non-empty attribute note, they follow the attribute:
                    // numbered attributes are not grouped, and unnumbered ones are.
                    boolean numerado = terminal.getGeneralOptions().isFractionedPrint();
                    boolean onAtrMais = terminal.getGeneralOptions().isGroupedAttributePrint();

                    if (terminal.getGeneralOptions().isAttributeDynamicPrint()
                            && !FormatUtils.isEmptyText(attribute.getNote())) {
                        numerado = attribute.isNumbered();
                        onAtrMais = !numerado;
                    }

                    StringBuilder item = new StringBuilder();
                    String inicio = "";
                    // Numbered attributes with more than one option give every option the same
                    // "1/N " prefix, e.g. "1/2 " for two options.
                    if (numerado && attribute.getOptions().size() > 1) {
                        inicio = "1/" + attribute.getOptions().size() + " ";
                    }
                    List<AttributeOption> optionList;

                    // Grouping keeps the first option of each equivalence class by isEquivalentTo,
                    // preserving order; the count is then taken against the full list.
                    if (onAtrMais) {
                        optionList = new ArrayList<>();
                        attribute.getOptions().forEach(attributeOption -> {
                            if (optionList.stream().noneMatch(attr -> attr.isEquivalentTo(attributeOption))) {
                                optionList.add(attributeOption);
                            }
                        });
                    } else {
                        optionList = attribute.getOptions();
                    }

                    // Dash is "-" when attribute names are hidden, " -" otherwise; non-android
                    // receipts add a trailing space.
                    String dash = (invoiceWithoutAttributeName ? "-" : " -");
                    if (!androidReceipt) {
                        dash += " ";
                    }

                    for (AttributeOption option : optionList) {
                        StringBuilder notasPersonalizacao = new StringBuilder();
                        if (!option.getRemovedComponents().isEmpty()) {
                            for (OptionalAttribute removido : option.getRemovedComponents()) {
                                if (notasPersonalizacao.toString().isEmpty()) {
                                    notasPersonalizacao.append("(SEM ").append(removido.getName());
                                } else {
                                    notasPersonalizacao.append(", SEM ").append(removido.getName());
                                }
                            }
                            notasPersonalizacao.append(")");
                        }
                        String optionValueToPrint = option.getName();
                        if (onAtrMais) {
                            // Example: options A, A, B with grouping give "2x A, B"; without
                            // grouping they print as "A, A, B".
                            long quantidadeRepedida = attribute.getOptions().stream().filter(opt -> opt.isEquivalentTo(option)).count();
                            if (quantidadeRepedida > 1) {
                                optionValueToPrint = quantidadeRepedida + "x " + optionValueToPrint;
                            }
                        }
                        if (numerado) {
                            optionValueToPrint = inicio + optionValueToPrint;
                        }
                        if (item.toString().isEmpty()) {
                            item.append(itemPadding).append(dash).append(optionValueToPrint);
                        } else {
                            item.append(", ").append(optionValueToPrint);
                        }
                        // An option's removed components follow it in parentheses, e.g. "A (SEM x,
                        // SEM y)".
                        if (!notasPersonalizacao.toString().isEmpty()) {
                            item.append(" ").append(notasPersonalizacao);
                        }
                    }

                    if (albaraRequest) {
                        mPrinter.text(item.toString()).setFont(1).alignLeft().print();
                    } else {
                        mPrinter.text(item.toString()).setSize(0).bold().alignLeft().print();
                    }
                }

            }

            // Additionals share one line: itemPadding + "- 2x NAME, 1x NAME"; only the names
            // change case, not the quantities.
            if (!onlyMyProducts && !product.getAdditionals().isEmpty()) {

                StringBuilder item = new StringBuilder();

                for (Additional additional : product.getAdditionals()) {
                    if (item.toString().isEmpty()) {
                        item.append(itemPadding).append("- ");
                    } else {
                        item.append(", ");
                    }
                    item.append(additional.getQuantity()).append("x ").append(albaraRequest ? additional.getName() : additional.getName().toUpperCase());
                }

                if (albaraRequest) {
                    mPrinter.text(item.toString()).setFont(1).alignLeft().print();
                } else {
                    mPrinter.text(item.toString()).setSize(0).bold().alignLeft().print();
                }
            }

            // Non-simple top-level products end with a value-only line whose left part is empty,
            // printed after all their detail lines.
            if (padding == null) {

                content = product.formatValue(null);
                width = product.getUnitForDisplay();
                String unitaryValue = product.getUnitaryValueText();
                String valueToPrint = product.getTotalValueText();

                if (albaraRequest)
                    mPrinter.text("", formatItemLine(content, width, unitaryValue, valueToPrint, largeReceipt, true, androidReceipt)).setFont(1).alignLeft().print();
                else
                    mPrinter.text("", formatItemLine(content, width, unitaryValue, valueToPrint, largeReceipt, false, androidReceipt)).setSize(0).bold().alignLeft().print();
            }
        }
        return mPrinter;
    }

    /**
     * Company header with the trade name; printCompanyDetails with true uses the legal name
     * instead.
     */
    default ReceiptBuilder printCompanyHeader(ReceiptBuilder printer, Company companyData){
        return printCompanyDetails(printer, companyData, false);
    }

    /**
     * First line: company name or legal name, then "CNPJ: " when the config has a document. Second
     * line: the formatted address, with the phone joined after ", " or used alone. Either line is
     * skipped when its text is empty.
     */
    default ReceiptBuilder printCompanyDetails(ReceiptBuilder printer, Company companyData, boolean forceRazaoSocial) {

        CompanyConfig dadosEmpresa = companyData.getConfig();

        String firstLine = "";

        if (forceRazaoSocial) {
            if (!FormatUtils.isEmptyText(dadosEmpresa.getCompanyLegalName())) {
                firstLine += dadosEmpresa.getCompanyLegalName() + " ";
            }
        } else if (!FormatUtils.isEmptyText(dadosEmpresa.getCompanyName())) {
            firstLine += dadosEmpresa.getCompanyName() + " ";
        }

        //if document is not null
        if (dadosEmpresa.getDocument() != null && !dadosEmpresa.getDocument().isEmpty()) {
            firstLine += "CNPJ: ";

            // The printed CNPJ is read from InvoiceSettingsRepository settings, not from the
            // company config; the config's document only decides whether this part appears, and is
            // printed as it stands when formatCnpj returns null.
            String cnpj = FormatUtils.formatCnpj(new InvoiceSettingsRepository().findSettings().getCnpj());

            firstLine += cnpj == null ?
                    dadosEmpresa.getDocument() :
                    cnpj;
        }

        //not empty
        if (!FormatUtils.isEmptyText(firstLine)) {
            printer.text(firstLine).setFont(1).alignCenter().print();
        }

        // Print company address and phone.
        String endereco = FormatUtils.formatAddress(companyData.getAddress());

        if (dadosEmpresa.getPhone() != null && !dadosEmpresa.getPhone().isEmpty()) {

            String telefoneEmpresa = FormatUtils.formatPhone(dadosEmpresa.getPhone(), false);

            // A phone that formatPhone cannot format (null result) is printed as stored.
            if (telefoneEmpresa == null) telefoneEmpresa = dadosEmpresa.getPhone();

            endereco = (endereco == null || endereco.isEmpty()) ? telefoneEmpresa : endereco + ", " + telefoneEmpresa;
        }

        if (endereco != null && !endereco.isEmpty()) {
            printer.text(endereco).setFont(1).alignCenter().print();
        }
        return printer;
    }

    /**
     * Prints the delivery or pickup heading, the customer name and phone with reference, then the
     * address lines. A LARGE portion size adds two blank lines before the street and enlarges the
     * street and number to size 2.
     */
    default void printDeliveryInfo(ReceiptBuilder receiptBuilder, Sale sale, PortionSize portionSize) {

        // The heading is only for delivery-flagged sales without external delivery; a deliveryType
        // of "DELIVERY" selects the address heading, and any other value, null included, prints
        // "RETIRADA NO LOCAL".
        if (sale.isFlgDelivery() && !sale.needsExternalDelivery()) {
            if (sale.getDeliveryType() != null && sale.getDeliveryType().equals("DELIVERY")) {
                receiptBuilder.text("ENDERECO PARA ENTREGA").setFont(0).bold().alignCenter().print();
            } else {
                receiptBuilder.text("RETIRADA NO LOCAL").setFont(0).bold().alignCenter().print();
            }
        }

        if (sale.getCustomer() != null) {
            Customer customer = sale.getCustomer();

            if (customer.getName() != null && !customer.getName().isEmpty()) {
                receiptBuilder.text("Cliente: " + customer.getName()).setFont(0).bold().alignLeft().print();
            }

            if (customer.getPhone() != null && !customer.getPhone().isEmpty()) {
                String phone = "Telefone: " + FormatUtils.formatPhone(customer.getPhone(), true);

                if (!FormatUtils.isEmptyText(customer.getReference()))
                    phone += "  Referencia: " + customer.getReference();

                receiptBuilder.text(phone).setFont(0).bold().alignLeft().print();
            }

        }

        Address address = sale.getAddress();

        if (address != null) {
            String text = null;
            String label = "Cidade: ";

            // The label becomes "CEP: " as soon as a zip code exists, even when the city is
            // appended; zip, city "Recife" and state "PE" print "CEP: <cep>, RECIFE-PE", while
            // city alone prints "Cidade: RECIFE".
            if (address.getZipCode() != null && !address.getZipCode().isEmpty()) {
                label = "CEP: ";
                text = FormatUtils.formatCep(address.getZipCode());
            }

            if (address.getCity() != null && !address.getCity().isEmpty()) {
                String cityText = (text == null || text.isEmpty()) ? "" : text + ", ";
                cityText += address.getCity();

                if (address.getState() != null && !address.getState().isEmpty()) {
                    cityText += "-" + address.getState();
                }

                text = cityText;
            }

            if (text != null && !text.isEmpty()) {
                receiptBuilder.text(label + text.toUpperCase()).setFont(0).bold().alignLeft().print();
            }

            if (address.getDistrict() != null && !address.getDistrict().isEmpty()) {

                receiptBuilder.text("Bairro: " + address.getDistrict().toUpperCase()).setFont(0).bold().alignLeft().print();
            }

            String fatSizeHeaders = "";

            if (PortionSize.LARGE.equals(portionSize)) {
                receiptBuilder.skipLine();
                receiptBuilder.skipLine();
            }

            if (address.getStreet() != null && !address.getStreet().isEmpty()) {
                String text1 = address.getStreet();

                // The complement is appended to the street after " - "; a number-only address
                // prints just the "Numero:" line.
                if (address.getComplement() != null && !address.getComplement().isEmpty()) {
                    text1 += " - " + address.getComplement();
                }

                ReceiptBuilder.TextBlock tempTextP = receiptBuilder.text("Rua:" + (fatSizeHeaders + text1).toUpperCase()).setFont(0).bold().alignLeft();

                if (PortionSize.LARGE.equals(portionSize)) {
                    tempTextP.setSize(2);
                }

                tempTextP.print();
            }

            if (address.getNumber() != null && !address.getNumber().isEmpty()) {
                ReceiptBuilder.TextBlock tempTextP = receiptBuilder.text("Numero:" + address.getNumber().toUpperCase()).setFont(0).bold().alignLeft();

                if (PortionSize.LARGE.equals(portionSize)) {
                    tempTextP.setSize(2);
                }

                tempTextP.print();
            }
        }
    }

    /**
     * Prints one product of an order with its removed components, additionals, attribute options
     * and notes, all upper-cased without accents at the given size. A null header makes a
     * top-level row, optionally starting with the formatted quantity. A non-null header is used as
     * the indent for a sub row.
     */
    default void printItemRow(ReceiptBuilder printer, Product item, String qnt, String notes, String header, int size, Terminal terminal, PrintSettings printSettings){

        StringBuilder content = new StringBuilder();
        String padding; //Used to organize sub items such as components.
        boolean orderWithoutAttributeName = printSettings.isOrderWithoutAttributeName();

        boolean androidPrinter = printer.isReady();

        if (header == null) {

            // Detail indent starts at 3 spaces on a ready printer and 6 otherwise, then is
            // adjusted for the quantity width.
            padding = FormatUtils.repeat(" ", androidPrinter ? 3 : 6);

            String spaces = " ";

            if (qnt != null) {

                String formattedValue = item.formatValue(qnt);

                int qntLength = formattedValue.length();

                if (androidPrinter && size > 0) {
                    padding = FormatUtils.repeat(" ", 3);
                } else {

                    // The quantity is padded to 4 characters before the name; a quantity of 4 or
                    // more characters gets one space, and details are indented by its length plus
                    // 2. A ready printer with size above 0 keeps a 3-space indent and one space.
                    if (qntLength >= 4) {
                        padding = FormatUtils.repeat(" ", 2 + qntLength);
                    } else {
                        spaces = FormatUtils.repeat(" ", 4 - qntLength);
                    }
                }
            }

            String productDescription = (qnt != null ? item.formatValue(qnt) : "") + spaces + item.getName();

            content.append(" ").append(productDescription);

        } else {

            // With a header the row reads header + "- " + name, and detail lines are indented one
            // space past the header.
            String productDescription = FormatUtils.stripAccents(header + "- " + item.getName());

            content.append(productDescription);

            padding = header + " ";
        }

        printer.text(content.toString().toUpperCase()).setSize(size).bold().alignLeft().print();

        // Unlike printItemList, each removed component gets its own line.
        if (!item.getRemovedComponents().isEmpty()) {

            for (OptionalAttribute removido : item.getRemovedComponents()) {

                printer.text(FormatUtils.stripAccents(
                        (padding + "- SEM " + removido.getName())).toUpperCase()
                ).setSize(size).bold().alignLeft().print();
            }
        }

        if (!item.getAdditionals().isEmpty()) {

            for (Additional aditional : item.getAdditionals()) {

                printer.text(
                        FormatUtils.stripAccents((padding + "-" + (androidPrinter ? "" : " ") + aditional.getQuantity() + "x " + aditional.getName())).toUpperCase()
                ).setSize(size).bold().alignLeft().print();
            }
        }

        if (!item.getAttributes().isEmpty()) {

            for (Attribute attribute : item.getAttributes()) {

                if (attribute.getOptions().isEmpty()) continue;

                if (!orderWithoutAttributeName) {
                    printer.text(FormatUtils.stripAccents((padding + "-" + (androidPrinter ? "" : " ") + attribute.getName())).toUpperCase()).setSize(size).bold().alignLeft().print();
                }

                boolean attratoNumerado = terminal.getGeneralOptions().isFractionedPrint();
                boolean attrRepetidoCombinado = terminal.getGeneralOptions().isGroupedAttributePrint();

                // Dynamic print here only acts on attributes that are neither numbered nor hidden,
                // turning numbering off and grouping on; other attributes keep the terminal
                // settings.
                if (terminal.getGeneralOptions().isAttributeDynamicPrint()) {
                    if (!attribute.isNumbered() && !attribute.isHidden()) {
                        attratoNumerado = attribute.isNumbered();
                        attrRepetidoCombinado = !attratoNumerado;
                    }
                }

                String attributeNumberText = "";

                if (attratoNumerado && attribute.getOptions().size() > 1) {
                    attributeNumberText = "1/" + attribute.getOptions().size() + " ";
                }

                List<AttributeOption> optionsToPrint;

                if (attrRepetidoCombinado) {

                    optionsToPrint = new ArrayList<>();
                    attribute.getOptions().forEach(attributeOption -> {
                        if (optionsToPrint.stream().noneMatch(opt -> opt.isEquivalentTo(attributeOption))) {
                            optionsToPrint.add(attributeOption);
                        }
                    });

                } else {
                    optionsToPrint = attribute.getOptions();
                }

                for (AttributeOption option : optionsToPrint) {

                    StringBuilder movedComponentsLabel = new StringBuilder();

                    if (!option.getRemovedComponents().isEmpty()) {
                        for (OptionalAttribute removedComponent : option.getRemovedComponents()) {
                            if (movedComponentsLabel.toString().isEmpty()) {
                                movedComponentsLabel.append(" (SEM ").append(removedComponent.getName());
                            } else {
                                movedComponentsLabel.append(", SEM ").append(removedComponent.getName());
                            }
                        }
                        movedComponentsLabel.append(")");
                    }

                    // One dash form is used for every option line: "-" when attribute names are
                    // hidden, " -" otherwise, plus a space when the printer is not ready.
                    String dash = (orderWithoutAttributeName ? "-" : " -") + (androidPrinter ? "" : " ");

                    String optionToPrintText = option.getName();

                    if (attrRepetidoCombinado) {

                        long amount = attribute.getOptions().stream().filter(attrOption -> attrOption.isEquivalentTo(option)).count();

                        if (amount > 1) optionToPrintText = amount + "x " + optionToPrintText;
                    }

                    String attrText = padding + dash + attributeNumberText + optionToPrintText;

                    printer.text(FormatUtils.stripAccents(attrText + movedComponentsLabel).toUpperCase()).setSize(size).bold().alignLeft().print();
                }
            }
        }

        // Notes come last, prefixed only by the detail indent.
        if (notes != null && !notes.isEmpty()) {

            printer.text(FormatUtils.stripAccents((padding + notes.toUpperCase()))).setSize(size).bold().alignLeft().print();
        }
    }

    /**
     * Combo title line: a space, the quantity padded to 4 characters, then the name; e.g. "2"
     * gives " 2   NAME". Its products follow as sub rows indented by 5 spaces, or by 4 plus the
     * quantity length when the quantity is 4 or more characters long.
     */
    default void printProductGroup(ReceiptBuilder printer, Combo combo, Terminal terminal, PrintSettings printSettings) {

        String padding = FormatUtils.repeat(" ", 5);
        String spaces = " ";

        int qntLength = combo.getQuantity().length();

        if (qntLength >= 4) {
            padding = FormatUtils.repeat(" ", 4 + qntLength);
        } else {
            spaces = FormatUtils.repeat(" ", 4 - qntLength);
        }

        printer.text((" " + combo.getQuantity() + spaces + combo.getName()).toUpperCase()).setSize(0).bold().alignLeft().print();

        printItemRows(printer, combo.getProducts(), padding, terminal, printSettings);
    }

    /**
     * Each product is printed between blank lines at size 0 with no quantity. Only the first
     * observation becomes its note, and no observations means no note line.
     */
    default void printItemRows(ReceiptBuilder printer, List<Product> items, String header, Terminal terminal, PrintSettings printSettings){

        for (Product product : items) {

            String observationText = product.getObservations().isEmpty() ? null : product.getObservations().get(0);

            printer.skipLine();

            printItemRow(printer, product, null, observationText, header, 0, terminal, printSettings);

            printer.skipLine();
        }
    }
}
