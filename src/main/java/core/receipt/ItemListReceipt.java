/*
 * Base for receipts that list products and combo-style payments, each combo printed as a bold
 * heading followed by its own indented products. Products whose whole-number quantity covers their
 * observations are split into one row of quantity one per observation, with any leftover quantity
 * as a final row. Otherwise a single row carries all observations joined by commas. Text size
 * comes from the settings portion size.
 */
package core.receipt;

import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.Terminal;
import core.enums.PortionSize;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.printer.model.PrintPoint;

import java.math.BigDecimal;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public abstract class ItemListReceipt extends PrintReportBase implements ReceiptFormatter {

    private final List<Product> items;
    private final List<Combo> payments;
    private final int fontSize;

    public ItemListReceipt(final Terminal config, final String firebaseId, final PrintPoint printer, final List<Product> items, final List<Combo> payments, final boolean isCopy, final Socket socket) {
        super(config, firebaseId, printer, isCopy, socket);
        this.items = items;
        this.payments = payments;

        // An empty portion size falls back to 1; otherwise the PortionSize constant of that name
        // supplies the value, and an unknown name makes valueOf throw.
        this.fontSize = (FormatUtils.isEmptyText(settings.getPortionSize())) ? 1 : PortionSize.valueOf(settings.getPortionSize()).getValue();
    }

    public void printReceipt(final ReceiptBuilder builder) {
        if (items != null) printItemList(builder, null, null);
        if (payments != null) printPayments(builder);
    }

    private void printPayments(final ReceiptBuilder builder) {
        for (final Combo payment : payments) {
            String offset = FormatUtils.repeatString(" ", 5);
            String spacing = " "; //ensure at least one space minimum
            // Quantity text length sets the layout: for "2", spacing is three spaces and offset
            // five; for "1234", spacing stays one space and offset becomes eight spaces.
            final int va = payment.getQuantity().length();
            if (va  >= 4){
                offset = FormatUtils.repeatString(" ", 4 + va);
            } else {
                spacing = FormatUtils.repeatString(" ",  4 - va);
            }
            // Accents are stripped and the line upper-cased before it prints bold at the
            // configured size.
            final String paymentLine = FormatUtils.stripAccents( " " + payment.getQuantity() + spacing + payment.getName());
            builder.text(paymentLine.toUpperCase()).setSize(fontSize).bold().alignLeft().print();
            printItemList(builder, payment.getItems(), offset);
        }
    }

    private void printItemList(final ReceiptBuilder builder, List<Product> productList, final String offset) {
        // Null means the receipt's own item list; payment headings pass the combo's products and
        // an indent instead.
        if (productList == null) productList = items;

        for (final Product item : productList) {
            BigDecimal qtd = new BigDecimal(item.getQuantity());
            // A copy, so clearing it below leaves the item's own observations untouched.
            List<String> obsList = new ArrayList<>(item.getObservations());

            // Example: quantity 3 with observations "a", "", "b" counts two non-empty, 3 >= 2, so
            // two rows of quantity 1 print, qtd drops to 1 and the list is cleared. A fractional
            // quantity, or more observations than units, skips the split.
            if (!item.getObservations().isEmpty() && FormatUtils.isIntegerValued(qtd)
                    && qtd.compareTo(BigDecimal.valueOf(countNonEmpty(obsList))) >= 0) {
                for (final String obs : obsList) {
                    if (obs == null || obs.isEmpty()) continue;
                    builder.skipLine();
                    printItemRow(builder, item, "1", obs,
                            offset, fontSize, config, settings);

                    // reduz a quantidade
                    qtd = qtd.subtract(new BigDecimal("1"));
                    builder.skipLine();
                }
                obsList.clear();
            }

            // When the observations used up the whole quantity, as with 2 units and 2
            // observations, no further row is printed.
            if (FormatUtils.isZeroDecimal(qtd)) continue;

            String obsLine = null;
            // The list is still non-empty here only when the split was skipped, e.g. quantity 1
            // with "a" and "b" prints one row "1" with "a, b".
            for (String obs : obsList) {
                if (FormatUtils.isEmptyText(obs)) continue;
                obsLine = FormatUtils.isEmptyText(obsLine) ? obs : obsLine + ", " + obs;
            }
            builder.skipLine();
            printItemRow(builder, item, qtd.toString(), obsLine,
                    offset, fontSize, config, settings);
            builder.skipLine();
        }
    }

    private static long countNonEmpty(final List<String> observations) {
        long count = 0;
        for (final String obs : observations) {
            if (obs != null && !obs.isEmpty()) count++;
        }
        return count;
    }

}
