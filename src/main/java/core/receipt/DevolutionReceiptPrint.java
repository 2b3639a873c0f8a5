/*
 * Builds the receipt for a sale devolution returned as store credit and passes it to the shared
 * print flow. execute renders the whole receipt through getPrinter and hands its buffer to
 * setFooter before calling the base execute, so the receipt must be complete before printing
 * starts. The devolution receipt-mode setting is read once at construction. It chooses between the
 * normal layout and the compact layout for the item rows and the totals.
 */
package core.receipt;

import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.Terminal;
import core.enums.PortionSize;
import core.enums.ReportType;
import core.invoice.model.Combo;
import core.invoice.model.Devolution;
import core.invoice.model.Product;
import core.printer.model.PrintPoint;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class DevolutionReceiptPrint extends PrintReportBase implements ReceiptFormatter {
	private final Devolution devolution;
	private final PortionSize receiptMode;

	public DevolutionReceiptPrint(Terminal terminal, Devolution devolution, PrintPoint printPoint, boolean copy, Socket buffer) {
		super(terminal, devolution.getKey(), printPoint, copy, buffer);
		this.devolution = devolution;
		// fromName maps the configured name to a PortionSize. isNormal is true only for NORMAL, so
		// any other result, null included, gets the compact layout.
		receiptMode = PortionSize.fromName(settings.getDevolutionReceiptMode());
	}

	@Override
	public ReportType getReportType() {
		return ReportType.SALE_DEVOLUTION;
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

		String orderCode = devolution.getOrderCode();
		String saleDate = FormatUtils.dateMinutesToText(devolution.getSaleDate());

		ReceiptBuilder receipt = createBuilder();
		printCompanyHeader(receipt, config.getGeneralSetting().getCompany());
		receipt.skipLine().skipLine().skipLine();
		receipt.text(getReportType().getDescription() + " - EM CREDITO").bold().alignCenter().print();

		if (devolution.getCustomer() != null) {
			printSeparator(receipt);
			receipt.text(devolution.getCustomer().getName()).setFont(0).bold().alignCenter().print();
		}

		printSeparator(receipt);
		printOrderCodeDate(receipt, orderCode, saleDate);

		printSeparator(receipt);
		List<Product> products = new ArrayList<>();
		// Each returned item becomes a new Product, filled by copyFrom from its product data and
		// cast back. This lets printItems take plain Product and Combo lists, as it does for the
		// other receipts.
		devolution.getProducts().forEach(item -> products.add((Product) new Product().copyFrom(item.getProductData())));

		List<Combo> combos = new ArrayList<>();
		devolution.getCombos().forEach(item -> combos.add((Combo) new Combo().copyFrom(item.getProductData())));

		printItems(receipt, config, settings, products, combos, false, true, isNormal(), true);
		receipt.skipLine().skipLine();

		printSeparator(receipt);
		// Totals use font 1 in normal mode and font 0 otherwise. The return date line always uses
		// font 1.
		int partialLines = isNormal() ? 1 : 0;
		receipt.text("Data/Hora Devolucao", FormatUtils.dateMinutesToText(devolution.getCreatedAt())).setFont(1).print();
		receipt.skipLine();
		receipt.text("Qnt. Total de Itens Devolvidos:", devolution.getTotalItems().toPlainString()).setFont(partialLines).print();
		receipt.skipLine().skipLine();
		receipt.text("CREDITO ADICIONADO", FormatUtils.formatDoubleCurrency(devolution.getTotalValue())).setFont(partialLines).bold().print();
		
		
		// The current balance is printed only on the first print, never on copies. It also needs a
		// customer with a known balance.
		if (!isCopy && devolution.getCustomer() != null && devolution.getCustomer().getBalance() != null) {
			receipt.text("Saldo Atual R$", FormatUtils.formatAmountComma(devolution.getCustomer().getBalance())).setFont(partialLines).print();		
			printSeparator(receipt);
		}

		receipt.skipLine().skipLine();

		receipt.text("SEM VALOR FISCAL").setFont(1).alignCenter().print();
		receipt.skipLine().skipLine();
		printReceiptHeader(receipt, orderCode, isCopy);
		return finishReceipt(receipt, printer.isBeep());
	}
}
