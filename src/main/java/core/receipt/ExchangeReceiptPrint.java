/*
 * Builds the exchange coupon: a header with the sale number and issue date, the exchanged items, a
 * large barcode and an optional configured info line. When the coupon-per-product option is on,
 * the coupon shows only the first product, or the first combo when there are no products, and the
 * barcode carries that item's code. Otherwise every item is printed and the barcode carries the
 * exchange's own code. As in the other receipts, execute renders first and stores the buffer with
 * setFooter before the base execute runs.
 */
package core.receipt;

import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.Terminal;
import core.enums.PortionSize;
import core.enums.ReportType;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.printer.model.PrintPoint;
import java.net.Socket;

public class ExchangeReceiptPrint extends PrintReportBase implements ReceiptFormatter {
	private final Sale exchange;
	private final PortionSize receiptMode;

	public ExchangeReceiptPrint(Terminal terminal, PrintPoint printPoint, Sale exchange, boolean copy, Socket buffer) {
		super(terminal, exchange.getKey(), printPoint, copy, buffer);
		this.exchange = exchange;
		receiptMode = PortionSize.fromName(settings.getExchangeReceiptMode());
	}

	@Override
	public ReportType getReportType() {
		return ReportType.EXCHANGE;
	}

	private boolean isNormal() {
		return PortionSize.NORMAL.equals(receiptMode);
	}

	@Override
	public void execute() {

		setFooter(getPrinter().getBuffer());
		super.execute();
	}

	@Override
	public ReceiptBuilder getPrinter() {

		// A null or empty app name falls back to "-" in the closing header.
		String appName = "-";
		if (exchange.getAppName() != null && !exchange.getAppName().isEmpty()) {
			appName = exchange.getAppName();
		}
		String saleDate = FormatUtils.dateMinutesToText(exchange.getRegistrationDate());

		ReceiptBuilder receipt = createBuilder();
		printCompanyHeader(receipt, config.getGeneralSetting().getCompany());
		printSeparator(receipt);
		receipt.text(getReportType().getDescription()).bold().alignCenter().print();
		printSeparator(receipt);
		printOrderNumber(receipt, String.valueOf(exchange.getNumber()));
		printSeparator(receipt);
		receipt.text("Data de Emissao: " + saleDate).setFont(1).alignCenter().print();
		printSeparator(receipt);
		printBlankLine(receipt);
		String barcode;

		if (config.getGeneralOptions().isExchangeCouponPerProduct()) {

			if (!exchange.getProducts().isEmpty()) {

				Product product = exchange.getProducts().get(0);
				barcode = product.getCode();

				// A product with no attributes, removed components or additionals is printed as
				// its name alone, large and bold. If any of these lists has entries, printItemRows
				// is used so the modifiers appear; it receives the whole product list.
				if (product.getAttributes().isEmpty() && product.getRemovedComponents().isEmpty() && product.getAdditionals().isEmpty()) {
					receipt.text(product.getName()).setFont(0).boldLarge().alignCenter().print().skipLine().skipLine();

				} else {
					printItemRows(receipt, exchange.getProducts(), null, config, settings);
				}

			} else {

				// This branch runs with an empty product list, so the exchange must hold at least
				// one combo; get(0) throws on an empty list.
				Combo combo = exchange.getCombos().get(0);
				barcode = combo.getCode();
				printProductGroup(receipt, combo, config, settings);
			}

		} else {

			barcode = exchange.getCode();

			printItems(receipt, config, settings, exchange.getProducts(), exchange.getCombos(), false, false, isNormal(), true);
		}

		receipt.skipLine();
		receipt.barcodeLarge(barcode).skipLine();

		String footerText = config.getGeneralOptions().getExchangeCouponInfo();

		if (footerText != null && !footerText.isEmpty()) {
			receipt.text(footerText).alignCenter().print().skipLine();
		}

		printDivider(receipt);
		printReceiptHeader(receipt, appName, isCopy);
		return finishReceipt(receipt, printer.isBeep());
	}
}
