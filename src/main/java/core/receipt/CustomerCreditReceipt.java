package core.receipt;

import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.User;
import core.data.model.customer.CustomerCredit;
import core.data.model.pos.PrintPoint;
import core.invoice.model.Payment;
import core.data.mongo.AppSessionDao;
import core.enums.ReportType;
import core.enums.StockOperation;

import app.system.FormatUtils;

import java.net.Socket;

public class CustomerCreditReceipt extends PrintReportBase implements ReceiptFormatter {

  private final CustomerCredit credit;

  public CustomerCreditReceipt(PrintPoint point, CustomerCredit credit, boolean copy, Socket socket) {
    super(new AppSessionDao().findCurrent(), credit.getKey(), point, copy, socket);
    this.credit = credit;
  }

  @Override
  public ReportType getReportType() {
    return ReportType.CUSTOMER_CREDIT;
  }

  @Override
  public void execute() {
    setFooter(getPrinter().getBuffer());
    super.execute();
  }

  @Override
  public ReceiptBuilder getPrinter() {
    String operator = "-";
    User operatorUser = credit.getUser();
    if (operatorUser != null) {
      operator = operatorUser.getName();
    }
    String description = credit.getNote();
    String time = FormatUtils.dateMinutesToText(credit.getDate());
    String value = FormatUtils.formatCurrencyText(credit.getValue());
    String customerBalance = null;
    if ((!copy) && (credit.getBalance() != null)) {
      customerBalance = FormatUtils.formatCurrencyText(credit.getBalance());
    }
    ReceiptBuilder builder = createBuilder();
    printCompanyHeader(builder, config.getCompany().getCompanyInfo());
    printSeparator(builder);
    String title = "Credito de Cliente";
    String action = "Adicionado";
    if (StockOperation.DEC.name().equals(credit.getOperation())) {
      action = "Removido";
      value = "-" + value;
    }
    builder.text(new String[]{(title + " - " + action).toUpperCase()}).bold().fullCut().tab();
    printSeparator(builder);
    buildOperatorLine(builder, operator).align(1).fullCut().tab();
    printSeparator(builder);
    builder.text(new String[]{"Data/Hora", time}).align(1).tab();
    builder.text(new String[]{"Valor", value}).align(1).tab();
    builder.text(new String[]{"Metodo de Pagamento", paymentName((Payment) credit.getPayments().get(0), false)}).align(1).tab();
    if (customerBalance != null) {
      printSeparator(builder);
      builder.text(new String[]{"Saldo Atual", customerBalance}).align(1).tab();
    }
    builder.skipLines(6);
    printUnderscoreLine(builder);
    builder.text(new String[]{description}).fullCut().tab();
    builder.skipLines(2);
    printReceiptHeader(builder, (String) null, copy);
    return finishReceipt(builder, printer.getModel());
  }

}
