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
		printCompanyHeader(receipt, config.getGeneralSetting().getCompanyInfo());
		receipt.skipLine().skipLine().skipLine();
		receipt.text(getReportType().getDescription() + " - EM CREDITO").getBuffer().fullCut().tab();

		if (devolution.getCustomer() != null) {
			printSeparator(receipt);
			receipt.text(devolution.getCustomer().getName()).skipLines(0).getBuffer().fullCut().tab();
		}

		printSeparator(receipt);
		printPayments(receipt, devolution.getPayment(), saleDate);

		printSeparator(receipt);
		List<Product> products = new ArrayList<>();
		devolution.getProducts().forEach(item -> products.add((Product) new Product().copyFrom(item.getProductData())));

		List<Combo> combos = new ArrayList<>();
		devolution.getCombos().forEach(item -> combos.add((Combo) new Combo().copyFrom(item.getProductData())));

		printItems(receipt, config, settings, products, combos, false, true, isNormal(), true);
		receipt.skipLine().skipLine();

		printSeparator(receipt);
		int partialLines = isNormal() ? 1 : 0;
		receipt.text("Data/Hora Devolucao", FormatUtils.dateMinutesToText(devolution.getCreatedAt())).skipLines(1).tab();
		receipt.skipLine();
		receipt.text("Qnt. Total de Itens Devolvidos:", devolution.getTotalItems().toPlainString()).skipLines(partialLines).tab();
		receipt.skipLine().skipLine();
		receipt.text("CREDITO ADICIONADO", FormatUtils.formatDoubleCurrency(devolution.getTotalValue())).skipLines(partialLines).getBuffer().tab();
		
		
		if (!c && devolution.getCustomer() != null && devolution.getCustomer().getBalance() != null) {
			receipt.text("Saldo Atual R$", FormatUtils.formatAmountComma(devolution.getCustomer().getBalance())).skipLines(partialLines).tab();		
			printSeparator(receipt);
		}

		receipt.skipLine().skipLine();

		receipt.text("SEM VALOR FISCAL").skipLines(1).fullCut().tab();
		receipt.skipLine().skipLine();
		printReceiptHeader(receipt, orderCode, c);
		return finishReceipt(receipt, printer.isAutoCut());
	}
}
