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
        setY(56);
        setX(122);
        setFontSize(16);
        drawText(FontStyle.LABEL_LARGE_BOLD, String.format("#%d", order.getNumber()));

        setY(78);
        setX(122);
        setFontSize(20);
        drawText(FontStyle.LABEL_SMALL2, String.format("%d/%s", FormatUtils.isNull(product.getCupNumber()) ? 1 : product.getCupNumber(), order.getProducts().size()));

        setY(90);
        setX(14);
        setFontSize(14);
        drawLine(FontStyle.LABEL_SMALL2, order.getSaleTypeLabel());

        setY(120);
        setX(14);
        setFontSize(14);

        String message = "Oi";
        Customer customer = order.getCustomer();

        if (!FormatUtils.isNull(customer) && !FormatUtils.isEmptyText(customer.getName()) && (!customer.isAnonymous() || order.isTotem() || customer.isNameVisible()))
            message = String.format("%s, %s", message, order.getCustomer().getName());

        drawLine(FontStyle.LABEL_SMALL2, fitText(message));

        setY(165);
        setX(14);
        setFontSize(14);

        int lines = 2;
        int space = drawWrapped(FontStyle.LABEL_NORMAL, product.getName(), lines);

        moveY(14);
        setX(16);
        setFontSize(14);

        // the options get the lines the product name left unused
        drawWrapped(FontStyle.LABEL_SMALL, describeItems(product), 4 + (lines - space));

        setY(330);
        setX(14);
        setFontSize(24);

        drawText(FontStyle.LABEL_NORMAL_BOLD, FormatUtils.formatAmountComma(product.getPrice()));

        setY(350);
        setX(0);
        setFontSize(8);

        drawImage(createQrCode(String.format("%s,%s", order.getKey(), product.getCupNumber()), 150));
        finish();
    }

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
