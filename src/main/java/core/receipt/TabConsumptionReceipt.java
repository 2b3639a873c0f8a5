/*
 * Prints a non-fiscal statement of a tab: the report title, the customer, the attendant, the dated
 * item list, the totals, the previous and current balance, an observation and the configured
 * footer. Item and total printing take the portion mode read from settings. execute builds the
 * statement through getPrinter and sets its buffer as the footer before the base report runs.
 */
package core.receipt;

import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.Terminal;
import core.config.model.User;
import core.printer.model.PrintPoint;
import core.invoice.model.Sale;
import core.enums.PortionSize;
import core.enums.ReportType;

import app.system.FormatUtils;

import java.math.BigDecimal;
import java.net.Socket;

public class TabConsumptionReceipt extends PrintReportBase implements ReceiptFormatter {

  private final Sale tab;
  /**
   * Field initializers run right after the superclass constructor returns and before tab is
   * assigned, so this reads settings as the base constructor left them.
   */
  private final PortionSize serviceMode = PortionSize.fromName(settings.getPortionName());

  public TabConsumptionReceipt(Terminal terminal, PrintPoint point, Sale tab, boolean copy, Socket socket) {
    super(terminal, tab.getKey(), point, copy, socket);
    this.tab = tab;
  }

  @Override
  public ReportType getReportType() {
    return ReportType.CONSUMPTION_TAP;
  }

  private boolean isNormalService() {
    return PortionSize.NORMAL.equals(serviceMode);
  }

  @Override
  public void execute() {
    setFooter(getPrinter().getBuffer());
    super.execute();
  }

  @Override
  public ReceiptBuilder getPrinter() {
    String operator = "-";
    User operatorUser = tab.getSeller();
    if (operatorUser != null) {
      operator = operatorUser.getName();
    }
    String customerName = "-";
    if ((tab.getAppName() != null) && (!tab.getAppName().isEmpty())) {
      customerName = tab.getAppName();
    }
    String footer = config.getGeneralOptions().getReportAdditionalInformation();
    ReceiptBuilder builder = createBuilder();
    printSeparator(builder);
    builder.text(new String[]{getReportType().getDescription()}).bold().alignCenter().print();
    if ((tab.getCustomer() != null) && (!FormatUtils.isEmptyText(tab.getCustomer().getName()))) {
      printSeparator(builder);
      String custName = tab.getCustomer().getName();
      builder.text(new String[]{custName}).setFont(0).setSize(3).bold().alignCenter().print();
    }
    printSeparator(builder);
    // Totem tabs and tabs needing external delivery skip the attendant line.
    if (!tab.isTotem() && !tab.needsExternalDelivery()) {
      buildAttendantLine(builder, operator).alignCenter().print();
      printSeparator(builder);
    }
    // Overwrites each item's code on the tab itself with its formatted inclusion time. A failure
    // on one item is printed and the loop moves on to the rest.
    tab.getAllItems().forEach((item) -> {
      try {
        item.setCode(FormatUtils.dateMinutesToText(item.getIncludedAt()));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    });
    // Two header layouts depending on whether the builder is ready; the ready one uses the short
    // column names.
    if (builder.isReady()) {
      builder.text(new String[]{"DT | DESC", "| QTD | VL UN | VL TT"}).setFont(1).print();
    } else {
      builder.text(new String[]{"DATA | DESC", "| QTD | UN | VL UN R$ | VL ITEM R$"}).setFont(1).print();
    }
    printItems(builder, config, settings, tab.getProducts(), tab.getCombos(), false, true, isNormalService(), false);
    printSeparator(builder);
    printTotals(builder, tab, false, isNormalService());
    // The balance lines print only when the customer has a non-zero balance. The previous balance
    // is the current one plus the parsed items-quantity string, e.g. balance 40 with "10" gives 50
    // previous and 40 current; an unparsable string counts as zero.
    if ((tab.getCustomer() != null) && (tab.getCustomer().getBalance() != null)) {
      BigDecimal balance = FormatUtils.parseDecimalOrZero(tab.getCustomer().getBalance());
      if (!FormatUtils.isZeroDecimal(balance)) {
        BigDecimal previousBalance = balance.add(FormatUtils.parseDecimalOrZero(tab.getItemsQuantityString()));
        if (!FormatUtils.isZeroDecimal(balance)) {
          printSeparator(builder);
          builder.text(new String[]{"Saldo Anterior R$", FormatUtils.formatAmountComma(previousBalance.toPlainString())}).setFont(1).print();
          builder.text(new String[]{"Saldo Atual R$", FormatUtils.formatAmountComma(balance.toPlainString())}).setFont(1).print();
        }
      }
    }
    if ((tab.getObservation() != null) && (!tab.getObservation().isEmpty())) {
      printSeparator(builder);
      builder.text(new String[]{tab.getObservation()}).setFont(0).alignCenter().print();
      printSeparator(builder);
    }
    builder.skipLine().skipLine();

    // The footer comes from general options and is skipped when null or empty.
    if ((footer != null) && (!footer.isEmpty())) {
      builder.text(new String[]{footer}).setFont(1).alignCenter().print();
    }
    builder.skipLine().skipLine();
    builder.text(new String[]{"SEM VALOR FISCAL"}).setFont(1).alignCenter().print();
    printReceiptHeader(builder, customerName, isCopy);
    return finishReceipt(builder, printer.isBeep());
  }

}
