/*
 * Draws one product's label for an order into an image by placing text blocks at fixed cursor
 * positions: order number, cup position, sale type, a greeting, the wrapped product name and
 * options, the price and a QR code. All drawing happens inside the constructor and ends with
 * render. The label is therefore complete once the object exists, and callers such as
 * LabelPrintJob only read it back with toBase64.
 */
package core.integration.order;

import app.system.FormatUtils;
import br.com.mibezo.core.render.ReceiptRenderer;
import br.com.mibezo.core.render.StyledText.FontStyle;

import core.invoice.model.Additional;
import core.invoice.model.Attribute;
import core.invoice.model.AttributeOption;
import core.invoice.model.Customer;
import core.invoice.model.Product;
import core.invoice.model.Sale;

import java.util.ArrayList;
import java.util.List;

public class LabelRenderer extends ReceiptRenderer {

    public LabelRenderer(Sale order, Product product) {
        super(320, 480, true);
        setCursorY(56);
        setCursorX(122);
        setRightMargin(16);
        addRightAligned(FontStyle.LABEL_LARGE_BOLD, String.format("#%d", order.getNumber()));

        setCursorY(78);
        setCursorX(122);
        setRightMargin(20);
        // Shows the item's cup position over the order's product count; a null cup number prints
        // as 1, so the second of five items reads "2/5".
        addRightAligned(FontStyle.LABEL_SMALL2, String.format("%d/%s", FormatUtils.isNull(product.getCupNumber()) ? 1 : product.getCupNumber(), order.getProducts().size()));

        setCursorY(90);
        setCursorX(14);
        setRightMargin(14);
        addLeftAligned(FontStyle.LABEL_SMALL2, order.getSaleTypeLabel());

        setCursorY(120);
        setCursorX(14);
        setRightMargin(14);

        String message = "Oi";
        Customer customer = order.getCustomer();

        // The customer's name is appended only when a customer with a non-empty name exists and
        // the customer is not anonymous, or the order came from a totem, or the name is marked
        // visible; otherwise the greeting stays bare.
        if (!FormatUtils.isNull(customer) && !FormatUtils.isEmptyText(customer.getName()) && (!customer.isAnonymous() || order.isTotem() || customer.isNameVisible()))
            message = String.format("%s, %s", message, order.getCustomer().getName());

        addLeftAligned(FontStyle.LABEL_SMALL2, truncateToFit(message));

        setCursorY(165);
        setCursorX(14);
        setRightMargin(14);

        int lines = 2;
        // space feeds the options' line budget below: if this call returns 1, the options may take
        // 4 + (2 - 1) = 5 lines.
        int space = addWrappedLeft(FontStyle.LABEL_NORMAL, product.getName(), lines);

        moveDown(14);
        setCursorX(16);
        setRightMargin(14);

        // the options get the lines the product name left unused
        addWrappedLeft(FontStyle.LABEL_SMALL, describeItems(product), 4 + (lines - space));

        setCursorY(330);
        setCursorX(14);
        setRightMargin(24);

        addRightAligned(FontStyle.LABEL_NORMAL_BOLD, FormatUtils.formatAmountComma(product.getPrice()));

        setCursorY(350);
        setCursorX(0);
        setRightMargin(8);

        // The QR content is the order key and the item's cup number, separated by a comma.
        addImageRight(createQrCode(String.format("%s,%s", order.getKey(), product.getCupNumber()), 150));
        render();
    }

    /**
     * Within each attribute, equivalent options collapse to the first one seen and get a count
     * prefix when repeated, so options A, A, B give "2x A, B"; the texts of all attributes are
     * then joined with ", ".
     */
    private String describeItems(Product product) {
        List<String> names = new ArrayList<>();

        for (Attribute attribute : product.getAttributes()) {
            List<AttributeOption> copy = new ArrayList<>();

            attribute.getOptions().forEach(it -> {
                if (copy.stream().noneMatch(o -> o.isEquivalentTo(it))) {
                    copy.add(it);
                }
            });

            for (AttributeOption opt : copy) {
                String desc = opt.getName();

                long times = attribute.getOptions().stream().filter(it -> it.isEquivalentTo(opt)).count();
                if (times > 1L) desc = times + "x " + desc;

                names.add(desc);
            }
        }

        return String.join(", ", names);
    }

    private String describeExtras(Product product) {
        List<String> names = new ArrayList<>();

        for (Additional extra : product.getAdditionals())
            names.add(extra.getQuantity() + "x " + extra.getName());

        return String.join(", ", names);
    }
}
