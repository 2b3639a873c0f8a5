/*
 * Lays out a batch of labels for a label printer and sends them as JSON. buildLabels walks the
 * labels in order and lets addItemLines place each item and return the y for the next one. It also
 * groups the labels into layouts by columns per row, and buildBarcodeEntry and buildTextEntry turn
 * the positions into printer elements. Sizes, gaps and the column count come from the first label
 * alone, so the list must not be empty; the constructor already requires this.
 */
package core.receipt;

import br.com.mibezo.core.label.BarcodeLine;
import br.com.mibezo.core.label.PrintLayout;
import br.com.mibezo.core.label.TextLine;
import com.google.common.base.Splitter;
import app.system.FormatUtils;
import core.config.model.Terminal;
import core.enums.ReceiptField;
import core.enums.ReportType;
import core.data.model.label.Label;
import core.data.model.label.LabelItem;
import core.data.model.label.LabelPart;
import core.printer.model.PrintPoint;
import java.math.BigDecimal;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class LabelBatchPrint extends PrintReportBase {
	private final List<Label> labelSources;

	public LabelBatchPrint(Terminal terminal, PrintPoint printPoint, List<Label> labelSources, boolean copy, Socket buffer) {
		super(terminal, labelSources.get(0).getKey(), printPoint, copy, buffer);
		this.labelSources = labelSources;
	}

	@Override
	public ReportType getReportType() {
		return ReportType.LABELS;
	}

	@Override
	public void execute() {

		JSONObject labelJson = new JSONObject();
		// Each layout is serialized with toJson2, parsed back into a JSONObject and collected
		// under "labels". The resulting string becomes the footer before the base execute runs.
		labelJson.put("labels", buildLabels().stream().map(PrintLayout::toJson2).map(JSONObject::new).collect(Collectors.toList()));
		setFooter(labelJson.toString());
		super.execute();
	}

	public List<PrintLayout> buildLabels() {
		List<PrintLayout> labels = new ArrayList<>();
		BigDecimal offsetY;
		BigDecimal offsetX;

		BigDecimal offsetXStart;
		BigDecimal offsetYStart;
		BigDecimal columnGap;
		PrintLayout print;
		int size = labelSources.size();

		Label firstItem = labelSources.get(0);

		// Start y comes from the label width and start x from the label height. Both are kept so
		// the cursor can be reset after each label or group.
		offsetY = FormatUtils.parseDecimalOrZero(firstItem.getLabelWidth());
		offsetX = FormatUtils.parseDecimalOrZero(firstItem.getLabelHeight());
		columnGap = FormatUtils.parseDecimalOrZero(firstItem.getColumnGap());
		offsetXStart = FormatUtils.parseDecimalOrZero(firstItem.getLabelHeight());
		offsetYStart = FormatUtils.parseDecimalOrZero(firstItem.getLabelWidth());
		BigDecimal rowGap = FormatUtils.parseDecimalOrZero(firstItem.getSpacing());
		int columnsPerRow = FormatUtils.parseIntOrZero(firstItem.getColumnsPerRow());
		print = buildLabel(firstItem);

		// Read from the first label only and applied to every item of the batch.
		boolean sameCode = !firstItem.getKey().equals(firstItem.getCode());

		for (int i = 0; i < size; i++) {

			Label current = labelSources.get(i);

			for (LabelItem component : current.getItems((LabelPart) null)) {
				offsetY = addItemLines(print, component, null, offsetX, offsetY, sameCode);
			}

			for (LabelPart part : current.getParts()) {

				for (LabelItem component : current.getItems(part)) {
					offsetY = addItemLines(print, component, part, offsetX, offsetY, sameCode);
				}
			}

			// After each label, y returns to its start and x moves right by the column gap plus
			// the spacing.
			offsetY = offsetYStart;
			offsetX = offsetX.add(columnGap).add(rowGap);

			// Every columnsPerRow labels, the current layout is closed and a new one is opened,
			// built from the label just placed, with x reset. With 3 per row and 7 labels it
			// breaks after indexes 2 and 5, and the add after the loop gives layouts of 3, 3 and 1
			// labels. A column count of zero becomes 1, giving one label per layout.
			if (i + 1 < size && (i + 1) % Math.max(columnsPerRow, 1) == 0) {
				offsetX = offsetXStart;
				labels.add(print);
				print = buildLabel(current);
			}
		}

		labels.add(print);
		return labels;
	}

	public PrintLayout buildLabel(Label source) {
		PrintLayout label = new PrintLayout();
		label.setHeight(FormatUtils.parseIntOrZero(source.getHeight()));
		label.setWidth(FormatUtils.parseIntOrZero(source.getWidth()));
		label.setLineSpacing(FormatUtils.parseIntOrZero(source.getSpacing()));
		label.setBackFeed(!FormatUtils.isNull(source.getBackFeedValue()));
		label.setDirection(source.isDirection());
		return label;
	}

	/**
	 * Places one item at the running x and y plus its own offsets and returns the y for the next
	 * item. When sameCode is true the returned y stays as passed in, except that a negative y is
	 * raised to zero in the text branch. Items in that mode therefore do not push each other down.
	 */
	public BigDecimal addItemLines(PrintLayout label, LabelItem component, LabelPart part, BigDecimal offsetX, BigDecimal offsetY, boolean sameCode) {
		BigDecimal partOffsetX = FormatUtils.isNull(part) ? BigDecimal.ZERO : FormatUtils.parseDecimalOrZero(part.getOffsetX());
		BigDecimal partOffsetY = FormatUtils.isNull(part) ? BigDecimal.ZERO : FormatUtils.parseDecimalOrZero(part.getOffsetY());

		BigDecimal spacingBefore = FormatUtils.parseDecimalOrZero(component.getSpacingBefore());
		FormatUtils.parseDecimalOrZero(component.getSpacingAfter());
		BigDecimal itemOffsetX = FormatUtils.parseDecimalOrZero(component.getOffsetX());
		BigDecimal itemOffsetY = FormatUtils.parseDecimalOrZero(component.getOffsetY());
		BigDecimal lineSpacing = FormatUtils.parseDecimalOrZero(component.getLineSpacing());

		BigDecimal totalOffsetX = itemOffsetX.add(partOffsetX);
		BigDecimal totalOffsetY = itemOffsetY.add(partOffsetY);

		BigDecimal charWidth = FormatUtils.parseDecimalOrZero(component.getCharWidth());
		BigDecimal length = FormatUtils.parseDecimalOrZero(component.getBarcodeWidth());

		// With no barcode width, the text length is used, so the text prints as one chunk. An
		// empty text leaves zero here, and a text item then adds no lines.
		if (FormatUtils.isZeroDecimal(length)) {
			length = BigDecimal.valueOf(component.getText().length());
		}

		BigDecimal labelItemOffsetX;
		BigDecimal labelItemOffsetY;

		// the item's own x and y offsets are swapped in this mode and part offsets are ignored
		if (sameCode) {
			labelItemOffsetX = offsetX.add(itemOffsetY);
			labelItemOffsetY = offsetY.add(itemOffsetX);

		} else {
			labelItemOffsetX = offsetX.add(totalOffsetX);
			labelItemOffsetY = offsetY.add(totalOffsetY);
		}

		if (ReceiptField.BARCODE.equals(ReceiptField.findByName(component.getType()))) {

			BarcodeLine barcodeEntry = buildBarcodeEntry(labelItemOffsetX, labelItemOffsetY, component);

			label.getBarcodeLines().add(barcodeEntry);

			if (!sameCode) {
				offsetY = offsetY.add(spacingBefore);
			}

		} else if (!FormatUtils.isZeroDecimal(length)) {
			// The text is cut into chunks of length characters. For example, "ABCDEFGHIJ" with
			// length 4 gives "ABCD", "EFGH" and "IJ" at the item's y, then charWidth and twice
			// charWidth lower. Outside sameCode mode each gap also moves the returned y down.
			Iterable<String> collection = Splitter.fixedLength(length.intValue()).split(component.getText());
			Iterator<String> iterator = collection.iterator();

			while (iterator.hasNext()) {

				if (FormatUtils.isNegativeDecimal(offsetY)) {
					offsetY = BigDecimal.ZERO;
				}

				TextLine textEntry = buildTextEntry(labelItemOffsetX, labelItemOffsetY, iterator.next(), component);

				label.getTextLines().add(textEntry);

				if (iterator.hasNext()) {
					if (sameCode) {
						labelItemOffsetY = labelItemOffsetY.add(charWidth);

					} else {
						offsetY = offsetY.add(charWidth);
						labelItemOffsetY = labelItemOffsetY.add(charWidth);
					}
				}
			}
		}

		if (!sameCode) {
			offsetY = offsetY.add(lineSpacing);
		}

		return offsetY;
	}

	private BarcodeLine buildBarcodeEntry(BigDecimal offsetX, BigDecimal offsetY, LabelItem component) {
		BarcodeLine barcodeEntry = new BarcodeLine();
		barcodeEntry.setPosX(offsetX.intValue());
		barcodeEntry.setPosY(offsetY.intValue());
		barcodeEntry.setWideBarWidth(FormatUtils.parseIntOrZero(component.getWideBarWidth()));
		barcodeEntry.setFineBarWidth(FormatUtils.parseIntOrZero(component.getFineBarWidth()));
		barcodeEntry.setRotation(0);
		// The barcode height comes from the item's spacing-before value. Outside sameCode mode,
		// the same value also moves y down after a barcode.
		barcodeEntry.setHeight(FormatUtils.parseDecimalOrZero(component.getSpacingBefore()).intValue());
		barcodeEntry.setShowText(!FormatUtils.isNull(component.getShowText()) && component.getShowText());
		barcodeEntry.setShowTextUp(false);
		barcodeEntry.setCode(component.getCode());
		barcodeEntry.setText(FormatUtils.stripAccents(component.getText()));
		return barcodeEntry;
	}

	private TextLine buildTextEntry(BigDecimal offsetX, BigDecimal offsetY, String value, LabelItem component) {

		TextLine textEntry = new TextLine();
		textEntry.setPosX(offsetX.intValue());
		textEntry.setPosY(offsetY.intValue());
		textEntry.setRotation(0);
		textEntry.setFont(component.getFont());
		textEntry.setSize(component.getFontSize());
		textEntry.setReverse(false);
		textEntry.setText(FormatUtils.stripAccents(value));
		return textEntry;
	}
}
