/*
 * Turns each product of an order into a printable label and sends the result through the shared
 * report printing path. buildLabels makes one fixed-size layout per product, each holding a single
 * image drawn by LabelRenderer. execute serialises those layouts into a JSON object under
 * "labels", stores that text as the footer and only then calls the base execute, so the footer is
 * in place before printing starts.
 */
package core.integration.order;

import br.com.mibezo.core.label.ImageElement;
import br.com.mibezo.core.label.PrintLayout;

import core.config.model.Terminal;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.printer.model.PrintPoint;
import core.enums.ReportType;
import core.receipt.PrintReportBase;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class LabelPrintJob extends PrintReportBase {
    private final Sale order;
    private final List<Product> items;

    /**
     * The order key identifies the report, and the false flag and the socket go to the base
     * unchanged; ThirdPartyOrderSync passes a null socket here.
     */
    public LabelPrintJob(Terminal settings, Sale order, List<Product> items, PrintPoint station, Socket socket) {
        super(settings, order.getKey(), station, false, socket);
        this.order = order;
        this.items = items;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.LABELS;
    }

    @Override
    public void execute() {
        JSONObject json = new JSONObject();
        // Each layout's toJson2 text is parsed back into a JSONObject so that it nests in the
        // array as an object rather than as a quoted string.
        List<JSONObject> data = buildLabels().stream().map(it -> new JSONObject(it.toJson2())).collect(Collectors.toList());

        json.put("labels", data);

        setFooter(json.toString());
        super.execute();
    }

    public List<PrintLayout> buildLabels() {
        List<PrintLayout> result = new ArrayList<>();

        for (Product product : items) {
            PrintLayout layout = new PrintLayout();
            layout.setWidth(40);
            layout.setHeight(60);
            layout.setLineSpacing(2);

            ImageElement element = new ImageElement();
            element.setX(0);
            element.setY(1);
            element.setImage(new LabelRenderer(order, product).toBase64());

            layout.getImageLines().add(element);

            result.add(layout);
        }

        return result;
    }
}
