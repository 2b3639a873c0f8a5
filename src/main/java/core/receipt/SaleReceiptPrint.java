/*
 * Prints a partial bill for an open order, marked as having no fiscal value. getPrinter writes, in
 * order, the header, title, order name, customer, attendants, merged items, the totals from
 * printTotals and the payment sections. execute stores that buffer with setFooter before the base
 * execute runs. The sale receipt-mode setting chooses the normal or compact layout for items and
 * totals.
 */
package core.receipt;

import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.Terminal;
import core.enums.PortionSize;
import core.enums.ReportType;
import core.invoice.model.Combo;
import core.invoice.model.Payment;
import core.invoice.model.Product;
import core.order.Order;
import core.printer.model.PrintPoint;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Socket;
import java.util.List;

public class SaleReceiptPrint extends PrintReportBase implements ReceiptFormatter {
	private final Order sale;
	private final PortionSize receiptMode;

	public SaleReceiptPrint(Terminal terminal, PrintPoint printPoint, Order sale, boolean copy, Socket buffer) {
		super(terminal, sale.getKey(), printPoint, copy, buffer);
		this.sale = sale;
		receiptMode = PortionSize.fromName(settings.getSaleReceiptMode());
	}

	@Override
	public ReportType getReportType() {
		return ReportType.CUSTOMER_SERVICE_REPORT;

	}

	private boolean isNormal() {
		return PortionSize.NORMAL.equals(receiptMode);
	}

	@Override
	public void execute() {

		setFooter(getPrinter().getBuffer());
		super.execute();
	}

	/**
	 * Works out the totals and prints them. For example, with gross 100, fee rate 10, paid total
	 * 100, discount 5 and requests total 0, the discount amount is 5 and the fee is (100 − 0) × 10
	 * × 0.01 = 10. The amount due is then 100 + 10 − 5 = 105, and with 50 paid the balance due is
	 * 55.
	 */
	private void printTotals(ReceiptBuilder receipt, Order sale) {
		int partialLines = isNormal() ? 1 : 0;
		BigDecimal grandtotal = sale.getGrossTotal();
		BigDecimal txRate = FormatUtils.doubleToDecimal(sale.getTaxRate());
		BigDecimal totalAmount = sale.getPaidTotal();
		BigDecimal discountTotal = FormatUtils.doubleToDecimal(sale.getDiscount());
		// The requests total counts as a discount and is also taken off the base of the service
		// fee.
		BigDecimal detailsOffsets = sale.getRequestsTotal();
		BigDecimal discountAmount = discountTotal.add(detailsOffsets);

		BigDecimal paymentsTotal = sale.sumPayments();
		BigDecimal totalTxAmount = totalAmount.subtract(detailsOffsets).multiply(txRate.multiply(new BigDecimal("0.01")));
		BigDecimal totalDueAmount = grandtotal.add(totalTxAmount).subtract(discountAmount);
		BigDecimal balanceDue = totalDueAmount.subtract(paymentsTotal);

		String grossAmount = FormatUtils.formatAmountComma(grandtotal.toString());
		String txAmount = FormatUtils.formatAmountComma(totalTxAmount.toString());
		String orderTotalAmount = FormatUtils.formatAmountComma(totalDueAmount.toString());

		receipt.text("Qnt. Total de Itens:", sale.getWeightedTotal().toString()).setFont(partialLines).print();
		receipt.text("Sub-total R$", grossAmount).setFont(partialLines).print();

		// When hasSourceTap is true, the fee lines are skipped. The fee-base subtotal appears only
		// when it differs from the gross subtotal.
		if (!sale.hasSourceTap()) {

			if (!FormatUtils.isEqualDecimal(grandtotal, totalAmount)) {
				receipt.text("Sub-total para Taxa de Servico R$", FormatUtils.formatAmountComma(totalAmount.toPlainString())).setFont(partialLines).print();
			}

			receipt.text(String.format("Taxa de Servico -%s (%s%%) R$", settings.isServiceMandatory() ? "" : " opcional",
					FormatUtils.formatMoneyPlain(txRate)), txAmount).setFont(partialLines).print();
		}

		if (FormatUtils.isNonZeroDecimal(discountAmount)) {
			receipt.text("Total de Descontos R$", FormatUtils.formatAmountComma(discountAmount.toPlainString())).setFont(partialLines).print();
		}

		// With more than one person, the amount due is split to two decimals, rounding half up:
		// 105 among 2 is 52.50, and 100 among 3 is 33.33.
		if (sale.getNumPeople() != null && sale.getNumPeople() > 1) {
			receipt.text("Numero de Pessoas:", sale.getNumPeople().toString()).setFont(partialLines).print();
			BigDecimal amountPerPerson = totalDueAmount.divide(new BigDecimal(sale.getNumPeople()), 2, RoundingMode.HALF_UP);
			receipt.text("Valor por Pessoa R$", FormatUtils.formatAmountComma(amountPerPerson.toString())).setFont(partialLines).print();
		}

		receipt.skipLine();
		receipt.text("VALOR TOTAL R$", orderTotalAmount).setFont(partialLines).bold().print();

		if (!FormatUtils.isZeroDecimal(paymentsTotal)) {
			receipt.text("RECEBIDO R$", FormatUtils.formatAmountComma(paymentsTotal.toPlainString())).setFont(partialLines).bold().print();
		}

		// Any nonzero balance is printed, so a value below zero appears when payments exceed the
		// amount due.
		if (!FormatUtils.isZeroDecimal(balanceDue)) {
			receipt.text("A RECEBER R$", FormatUtils.formatAmountComma(balanceDue.toPlainString())).setFont(partialLines).bold().print();
		}
	}

	@Override
	public ReceiptBuilder getPrinter() {

		String appName = "-";
		if (sale.getAppName() != null && !sale.getAppName().isEmpty()) {
			appName = sale.getAppName();
		}
		String sellerName = "-";
		if (sale.getSellerName() != null) {
			sellerName = sale.getSellerName();
		}
		String closeSellerName = sale.getSellerCloseName();
		String title = null;

		ReceiptBuilder receipt = createBuilder();
		printCompanyHeader(receipt, config.getGeneralSetting().getCompany());
		printSeparator(receipt);

		// With automatic DANFE, the title is the report description, with CONTA replaced by MESA
		// for table orders, followed by a wait notice. Otherwise the heading is PARCIAL.
		// replaceAll reads CONTA as a regex, which here matches the literal word.
		if (config.getGeneralOptions().isAutomaticDanfe()) {

			title = getReportType().getDescription();

			if (sale.hasTableId()) {
				title = title.replaceAll("CONTA", "MESA");
			}

			receipt.text(title).bold().alignCenter().print();
			receipt.skipLine();
			receipt.text("AGUARDE A EMISSÃO DO CUPOM FISCAL").bold().alignCenter().print();

		} else {
			receipt.text("PARCIAL").bold().alignCenter().print();
		}

		receipt.text(sale.getDisplayName()).setFont(0).setSize(1).bold().alignCenter().print();

		if (!FormatUtils.isNull(sale.getCustomer()) && !FormatUtils.isEmptyText(sale.getCustomer().getName())) {
			printSeparator(receipt);
			receipt.text(sale.getCustomer().getName()).setFont(0).setSize(3).bold().alignCenter().print();
		}

		printSeparator(receipt);

		// With no closing attendant, a single attendant line is built. Otherwise the opening and
		// closing attendants share one line.
		if (FormatUtils.isEmptyText(closeSellerName)) {
			buildAttendantLine(receipt, sellerName).alignCenter().print();

		} else {
			receipt.text("Atendente Abr.: " + sellerName, "Atendente Fch.: " + closeSellerName).setFont(1).print();
		}

		printSeparator(receipt);

		List<Product> products = sale.mergeItems();
		List<Combo> combos = sale.mergeGroups();

		// Items that do not charge the service fee get a suffix on their name, so the exemption
		// shows on the bill. The names are changed on the objects that mergeItems and mergeGroups
		// return.
		products.forEach(item -> {
			if (!item.getChargeServiceFee()) {
				item.setName(item.getName() + " (isento de tx. servico)");
			}
		});

		combos.forEach(item -> {
			if (!item.getChargeServiceFee()) {
				item.setName(item.getName() + " (isento de tx. servico)");
			}
		});

		printItems(receipt, config, settings, products, combos, false, true, isNormal(), true);
		printSeparator(receipt);
		printTotals(receipt, sale);
		receipt.skipLine();

		// Current payments are listed with their installment totals under a partial-payment
		// heading.
		if (!sale.getPayments().isEmpty()) {
			printSeparator(receipt);
			receipt.text("PAGAMENTO PARCIAL").bold().alignCenter().print();
			printSeparator(receipt);
			receipt.text("FORMA DE PAGAMENTO", "VALOR R$").setFont(0).bold().print();
			String paymentValue;

			for (Payment payment : sale.getPayments()) {

				paymentValue = FormatUtils.formatAmountComma(payment.getInstallmentsTotal());
				receipt.text(this.paymentName(payment, false), paymentValue).setFont(0).bold().print();
			}
		}

		if (!sale.getPaymentHistory().isEmpty()) {
			printSeparator(receipt);
			receipt.text("HISTORICO DE PAGAMENTOS").alignCenter().bold().print();
			String paymentValue;
			String paymentDate;
			String userName;

			for (Payment payment : sale.getPaymentHistory()) {
				paymentValue = FormatUtils.formatCurrencyText(payment.getInstallmentsTotal());
				// A cancelled payment shows when and by whom it was cancelled. Any other payment
				// shows when and by whom it was received.
				paymentDate = FormatUtils.formatDateHourMinute(FormatUtils.parseDateTimeMillis(payment.isDeleted() ? payment.getDeletedAt() : payment.getCreatedAt()));
				userName = payment.isDeleted() ? payment.getUserCancelName() : payment.getUserName();
				receipt.text(paymentDate, String.format("%s %s por %s", paymentValue, payment.isDeleted() ? "cancelado" : "recebido", userName)).setFont(1).print();
			}
		}

		printSeparator(receipt);
		receipt.skipLine();
		receipt.text("SEM VALOR FISCAL").setFont(1).alignCenter().print();

		// The closing header gets the app name, or "-" when it is missing or empty, together with
		// the copy flag.
		printReceiptHeader(receipt, appName, isCopy);
		return finishReceipt(receipt, printer.isBeep());
	}
}
