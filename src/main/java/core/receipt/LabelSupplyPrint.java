/*
 * Prints a supply label for one product and voucher as a single layout holding one image.
 * buildLabels sizes the layout 60 by 40 with line spacing 2 and places the LabelTemplate drawing,
 * encoded as Base64, at x 0 and y 1. execute serializes the layouts under "labels" with toJson2
 * and stores the JSON with setFooter before the base execute runs.
 */
package core.receipt;

import br.com.mibezo.core.label.ImageElement;
import br.com.mibezo.core.label.PrintLayout;
import core.config.model.Terminal;
import core.enums.ReportType;
import core.invoice.model.Product;
import core.printer.model.PrintPoint;
import core.model.stock.Voucher;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class LabelSupplyPrint extends PrintReportBase {
	private final Voucher labelInfo;
	private final Product item;

	public LabelSupplyPrint(Terminal terminal, Voucher labelInfo, Product item, PrintPoint printPoint, boolean copy, Socket buffer) {
		super(terminal, labelInfo.getKey(), printPoint, copy, buffer);
		this.labelInfo = labelInfo;
		this.item = item;
	}

	@Override
	public ReportType getReportType() {
		return ReportType.LABEL_SUPPLY_ITEM;
	}

	@Override
	public void execute() {

		JSONObject labelJson = new JSONObject();
		labelJson.put("labels", buildLabels().stream().map(PrintLayout::toJson2).map(JSONObject::new).collect(Collectors.toList()));
		setFooter(labelJson.toString());
		super.execute();
	}

	public List<PrintLayout> buildLabels() {
		List<PrintLayout> labels = new ArrayList<>();
		PrintLayout label = new PrintLayout();
		label.setHeight(60);
		label.setWidth(40);
		label.setLineSpacing(2);

		ImageElement part = new ImageElement();
		part.setX(0);
		part.setY(1);
		// LabelTemplate calls render at the end of its constructor, so toBase64 can be used right
		// away.
		part.setImage(new LabelTemplate(labelInfo, item).toBase64());
		label.getImageLines().add(part);

		labels.add(label);
		return labels;
	}
}
