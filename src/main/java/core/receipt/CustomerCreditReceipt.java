/*
 * Prints a receipt for one customer credit movement: operator, date and time, signed value, the
 * first payment's method and, on originals only, the customer's current balance. It ends with a
 * signature line and the credit's description. execute builds it through getPrinter and sets the
 * buffer as the footer before the base report runs.
 */
package core.receipt;

import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.User;
import core.data.model.customer.CustomerCredit;
import core.printer.model.PrintPoint;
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
    // An empty note is shown as "Sem descricao" under the signature line.
    String description = FormatUtils.defaultIfEmpty(credit.getNote(), "Sem descricao");
    String time = FormatUtils.dateMinutesToText(credit.getDate());
    String value = FormatUtils.formatCurrencyText(credit.getValue());
    String customerBalance = null;
    // Copies omit the balance, so the balance block below prints only on originals that carry one.
    if ((!isCopy) && (credit.getBalance() != null)) {
      customerBalance = FormatUtils.formatCurrencyText(credit.getBalance());
    }
    ReceiptBuilder builder = createBuilder();
    printCompanyHeader(builder, config.getGeneralSetting().getCompany());
    printSeparator(builder);
    String title = "Credito de Cliente";
    String action = "Adicionado";
    // Comparing from the constant side means a null operation falls through as an addition instead
    // of throwing; DEC marks a removal and negates the shown value.
    if (StockOperation.DEC.name().equals(credit.getOperation())) {
      action = "Removido";
      value = "-" + value;
    }
    builder.text(new String[]{(title + " - " + action).toUpperCase()}).bold().alignCenter().print();
    printSeparator(builder);
    buildOperatorLine(builder, operator).setFont(1).alignCenter().print();
    printSeparator(builder);
    builder.text(new String[]{"Data/Hora", time}).setFont(1).print();
    builder.text(new String[]{"Valor", value}).setFont(1).print();
    // Only the first payment is shown, so the credit must have at least one payment or get(0)
    // throws.
    builder.text(new String[]{"Metodo de Pagamento", paymentName((Payment) credit.getPayments().get(0), false)}).setFont(1).print();
    if (customerBalance != null) {
      printSeparator(builder);
      builder.text(new String[]{"Saldo Atual", customerBalance}).setFont(1).print();
    }
    // Six blank lines leave room to sign above the underscore line.
    builder.skipLines(6);
    printUnderscoreLine(builder);
    builder.text(new String[]{description}).alignCenter().print();
    builder.skipLines(2);
    printReceiptHeader(builder, (String) null, isCopy);
    return finishReceipt(builder, printer.isBeep());
  }

}
