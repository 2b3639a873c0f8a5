/*
 * Draws the supply label in this order: the voucher code right-aligned at the top, the wrapped
 * product name, the price with its display unit, then rows for the print time and the voucher's
 * validity. Each piece is placed by setting the cursor and margins before writing. render is
 * called at the end of the constructor.
 */
package core.receipt;

import br.com.mibezo.core.render.ReceiptRenderer;
import br.com.mibezo.core.render.StyledText.FontStyle;
import app.system.FormatUtils;
import core.invoice.model.Product;
import core.model.stock.Voucher;

public class LabelTemplate extends ReceiptRenderer {
	public LabelTemplate(Voucher item, Product product) {
		super(320, 480, true);

		setCursorY(56);
		setCursorX(122);
		setRightMargin(16);
		addRightAligned(FontStyle.LABEL_NORMAL_BOLD, String.format("#%s", item.getCode()));

		setCursorY(165);
		setCursorX(14);
		setRightMargin(14);
		addWrappedLeft(FontStyle.LABEL_NORMAL, product.getName(), 6);

		moveDown(14);
		setCursorX(16);
		setRightMargin(14);

		setCursorY(390);
		setCursorX(14);
		setRightMargin(24);
		addRightAligned(FontStyle.LABEL_NORMAL_BOLD, product.formatValue(null) + " " + product.getUnitForDisplay());

		setCursorY(426);
		setCursorX(16);
		setRightMargin(14);
		addLeftAligned(FontStyle.LABEL_SMALL, "Impresso:");

		// Y is set again so the value lands on the same row as its caption, whatever
		// addLeftAligned did to the cursor.
		setCursorY(426);
		addRightAligned(FontStyle.LABEL_SMALL, FormatUtils.nowDateTimeLocal());

		setCursorY(448);
		addLeftAligned(FontStyle.LABEL_SMALL, "Expira:");
		setCursorY(448);
		addRightAligned(FontStyle.LABEL_SMALL, FormatUtils.formatDateHourMinute(FormatUtils.parseDateTimeNoMillis(item.getValidityAt())));

		render();
	}
}
