/*
 * Prints a cash-register closing report from a PosStatus and hands the finished buffer to the base
 * report as its footer before the base execute runs. The constructor loads the closing settings
 * once, and they drive three later choices: whether the operational result block appears, whether
 * the payment column header is printed once or once per cashier group, and how payments are split
 * (by payment method, by card brand, or as flat totals). getPrinter writes fixed header fields,
 * then optional sections for operational result, cash movements, customer credits, billing entries
 * and devolutions, each printed only when its data is present. It then writes the payment table,
 * the totals, an optional difference line and a signature block.
 */
package core.receipt;

import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.User;
import core.data.model.customer.CustomerCredit;
import core.data.model.pos.Attribute;
import core.data.model.pos.BillingEntry;
import core.data.model.closing.CardBrand;
import core.data.model.pos.DynamicClosing;
import core.data.model.closing.PaymentLine;
import core.data.model.pos.PointOfSale;
import core.data.model.pos.PosReport;
import core.data.model.pos.PosStatus;
import core.printer.model.PrintPoint;
import core.invoice.model.Devolution;
import core.model2.CashClosingSettings;
import core.data.mongo.AppSessionDao;
import core.data.mongo.ClosingConfigRepository;
import core.data.mongo.UserDao;
import core.enums.ReportType;
import core.enums.SplitMode;
import core.enums.StockOperation;

import app.system.FormatUtils;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CashClosingReceipt extends PrintReportBase implements ReceiptFormatter {

  private final PosStatus closing;
  /**
   * Used only in grouped mode when closing by user, to turn each group key into a cashier name for
   * that group's heading.
   */
  private final UserDao cashierDirectory;
  /**
   * Never null after the constructor; every later settings check relies on that.
   */
  private CashClosingSettings settings2;

  public CashClosingReceipt(PrintPoint point, PosStatus closing, boolean copy, Socket socket) {
    super(new AppSessionDao().findCurrent(), closing.getKey(), point, copy, socket);
    this.closing = closing;
    this.settings2 = new ClosingConfigRepository().findConfig();
    // No stored configuration falls back to fresh settings configured through useByPaymentMethod,
    // so the switch in getPrinter always has a closing form to read.
    if (settings2 == null) {
      settings2 = new CashClosingSettings().useByPaymentMethod();
    }
    this.cashierDirectory = new UserDao();
  }

  @Override
  public ReportType getReportType() {
    return ReportType.CLOSING;
  }

  @Override
  public void execute() {
    // getPrinter builds the whole receipt here, and its buffer must be set as the footer before
    // super.execute() runs so the base report has the content.
    setFooter(getPrinter().getBuffer());
    super.execute();
  }

  @Override
  public ReceiptBuilder getPrinter() {
    // Defaults to "-" when the closing has no operator; the same value is printed again under the
    // signature line.
    String operator = "-";
    User operatorUser = closing.getOperator();
    if (operatorUser != null) {
      operator = operatorUser.getName();
    }
    String openingTime = FormatUtils.dateMinutesToText(closing.getOpeningTime());
    String closingTime = FormatUtils.dateMinutesToText(closing.getClosingTime());
    String openingValue = FormatUtils.formatCurrencyText(closing.getOpeningValue());
    String closingValue = FormatUtils.formatCurrencyText(closing.getClosingValue());
    // Stays null when the closing has no cash sale value, and that null is what the flag passed to
    // textWithFlag checks.
    String cashSale = null;
    if ((closing.getCashSaleValue() != null) && (!closing.getCashSaleValue().isEmpty())) {
      cashSale = FormatUtils.formatCurrencyText(closing.getCashSaleValue());
    }
    PointOfSale pos = closing.getPointOfSale();
    String poc = "-";
    if (pos != null) {
      poc = pos.getName();
    }
    ReceiptBuilder builder = createBuilder();
    printCompanyHeader(builder, config.getGeneralSetting().getCompany());
    printSeparator(builder);
    builder.text(new String[]{"VALORES DE FECHAMENTO"}).bold().alignCenter().print();
    builder.text(new String[]{getReportType().getDescription()}).alignCenter().print();
    printSeparator(builder);
    builder.text(new String[]{"PDV:", poc}).bold().print();
    builder.text(new String[]{"Caixa:", operator}).bold().print();
    builder.text(new String[]{"Abertura:", openingTime}).bold().print();
    builder.text(new String[]{"Fechamento:", closingTime}).bold().print();
    builder.text(new String[]{"Valor de abertura:", openingValue}).bold().print();
    builder.text(new String[]{"Valor de fechamento:", closingValue}).bold().print();
    builder.textWithFlag(cashSale != null, new String[]{"Valor de venda (Dinheiro):", cashSale}).bold().print();
    builder.text(new String[]{"Total de vendas:", closing.getTotalSales()}).bold().print();
    builder.text(new String[]{"Total de cancelamentos:", closing.getTotalCancellations()}).bold().print();
    // Needs both a computed result and settings that do not disable operational info.
    if ((closing.getOperationalResult() != null) && (!settings2.isDisableOperationalInfo())) {
      PosReport result = closing.getOperationalResult();
      printSeparator(builder);
      builder.text(new String[]{"RESULTADO OPERACIONAL"}).bold().alignCenter().print();
      printSeparator(builder);
      builder.text(new String[]{"FATURAMENTO BRUTO:", FormatUtils.formatCurrencyText(result.getGrossRevenue())}).bold().print();
      builder.skipLine();
      // Each adjustment row is printed only when its value is non-null. The (+) and (-) in the
      // labels are text only; nothing is added up here, and the final figure comes ready-made from
      // the report.
      if (result.getOpeningValue() != null) {
        builder.text(new String[]{"(+) Valor de abertura:", FormatUtils.formatCurrencyText(result.getOpeningValue())}).bold().print();
      }
      if (result.getWithdrawals() != null) {
        builder.text(new String[]{"(-) Sangria:", FormatUtils.formatCurrencyText(result.getWithdrawals())}).bold().print();
      }
      if (result.getReinforcements() != null) {
        builder.text(new String[]{"(+) Reforco:", FormatUtils.formatCurrencyText(result.getReinforcements())}).bold().print();
      }
      if (result.getCustomerCreditRemoval() != null) {
        builder.text(new String[]{"(-) Remocao cre. cliente:", FormatUtils.formatCurrencyText(result.getCustomerCreditRemoval())}).bold().print();
      }
      if (result.getCustomerCreditAddition() != null) {
        builder.text(new String[]{"(+) Adicao cre. cliente:", FormatUtils.formatCurrencyText(result.getCustomerCreditAddition())}).bold().print();
      }
      if (result.getRevenue() != null) {
        builder.text(new String[]{"(+) Faturamento:", FormatUtils.formatCurrencyText(result.getRevenue())}).bold().print();
      }
      if (result.getReturns() != null) {
        builder.text(new String[]{"(-) Devolucao:", FormatUtils.formatCurrencyText(result.getReturns())}).bold().print();
      }
      if (result.getDeliveryFee() != null) {
        builder.text(new String[]{"(+) Taxa de entrega:", FormatUtils.formatCurrencyText(result.getDeliveryFee())}).bold().print();
      }
      if (result.getServiceFee() != null) {
        builder.text(new String[]{"(+) Taxa de servico:", FormatUtils.formatCurrencyText(result.getServiceFee())}).bold().print();
      }
      if (result.getDiscount() != null) {
        builder.text(new String[]{"(-) Desconto:", FormatUtils.formatCurrencyText(result.getDiscount())}).bold().print();
      }
      builder.skipLine();
      builder.text(new String[]{"RESULTADO OPERACIONAL:", FormatUtils.formatCurrencyText(result.getOperationalResult())}).bold().print();
    }
    // Unlike the later sections, there is no null check here, so getCashMovements must return a
    // list, even an empty one.
    if (!closing.getCashMovements().isEmpty()) {
      printSeparator(builder);
      builder.text(new String[]{"SANGRIA/REFORCO"}).bold().alignCenter().print();
      printSeparator(builder);
      for (Attribute item : closing.getCashMovements()) {
        String time = FormatUtils.dateMinutesToText(item.getTime());
        String value = FormatUtils.formatCurrencyText(item.getValue());
        String type = "Reforco";
        String method = "Transferencia";
        String notes = "Sem descricao";
        // Type must be non-null. "PICK" marks a withdrawal (Sangria) and gets a leading minus; any
        // other type prints as a reinforcement.
        if (item.getType().equals("PICK")) {
          type = "Sangria";
          value = "-" + value;
        }
        // A movement linked to a payment id is labelled as a payment; one without is labelled as a
        // transfer.
        if ((item.getPaymentId() != null) && (!item.getPaymentId().isEmpty())) {
          method = "Pagamento";
        }
        if ((item.getNote() != null) && (!item.getNote().isEmpty())) {
          notes = item.getNote();
        }
        builder.text(new String[]{type + " - " + method}).alignLeft().bold().print();
        builder.text(new String[]{time, value}).print();
        builder.text(new String[]{notes}).alignLeft().print();
        builder.skipLine();
      }
      String change = FormatUtils.formatCurrencyText(closing.getChangeTotal());
      // The change total must be a numeric string or parseDouble throws. For a negative total,
      // every minus the formatter placed is stripped and a single leading one is added, so the
      // sign always appears first.
      if (Double.parseDouble(closing.getChangeTotal()) < 0.0d) {
        change = "-" + change.replace("-", "");
      }
      builder.text(new String[]{"TOTAL", change}).bold().print();
    }
    if ((closing.getCustomerCredits() != null) && (!closing.getCustomerCredits().isEmpty())) {
      printSeparator(builder);
      builder.text(new String[]{"CREDITO DOS CLIENTES"}).bold().alignCenter().print();
      printSeparator(builder);
      for (CustomerCredit item : closing.getCustomerCredits()) {
        String time = FormatUtils.dateMinutesToText(item.getDate());
        String value = FormatUtils.formatCurrencyText(item.getValue());
        String notes = item.getNote();
        String type = "Adicionado";
        // Operation must be non-null; a DEC operation is a removal and gets a leading minus, and
        // anything else prints as an addition.
        if (item.getOperation().equals(StockOperation.DEC.toString())) {
          type = "Removido";
          value = "-" + value;
        }
        builder.text(new String[]{type + " - " + notes}).alignLeft().bold().print();
        builder.text(new String[]{time, value}).print();
        builder.skipLine();
      }
      String change = FormatUtils.formatCurrencyText(closing.getCustomerCreditTotal());
      if (Double.parseDouble(closing.getCustomerCreditTotal()) < 0.0d) {
        change = "-" + change.replace("-", "");
      }
      builder.text(new String[]{"TOTAL", change}).bold().print();
    }
    if ((closing.getBillingEntries() != null) && (!closing.getBillingEntries().isEmpty())) {
      printSeparator(builder);
      builder.text(new String[]{"FATURAMENTO"}).bold().alignCenter().print();
      printSeparator(builder);
      for (BillingEntry item : closing.getBillingEntries()) {
        String time = FormatUtils.dateMinutesToText(item.getDate());
        String value = FormatUtils.formatCurrencyText(item.getValue());
        String notes = item.getDescription();
        builder.text(new String[]{notes}).alignLeft().bold().print();
        builder.text(new String[]{time, value}).print();
        builder.skipLine();
      }
      // The billing total is optional here, while the other sections always print a TOTAL line.
      if (!FormatUtils.isEmptyText(closing.getBillingTotal())) {
        String change = FormatUtils.formatCurrencyText(closing.getBillingTotal());
        if (Double.parseDouble(closing.getBillingTotal()) < 0.0d) {
          change = "-" + change.replace("-", "");
        }
        builder.text(new String[]{"TOTAL", change}).bold().print();
      }
    }
    if ((closing.getDevolutions() != null) && (!closing.getDevolutions().isEmpty())) {
      printSeparator(builder);
      builder.text(new String[]{"DEVOLUCOES"}).bold().alignCenter().print();
      printSeparator(builder);
      for (Devolution item : closing.getDevolutions()) {
        String time = FormatUtils.dateMinutesToText(item.getDate());
        String value = FormatUtils.formatDoubleCurrency(item.getValue());
        // Each devolution must carry a sale. The external validation code is preferred, and the
        // sale code is used when that is null.
        String takeAwayCode = item.getSale().getExternalValidationCode();
        if (takeAwayCode == null) {
          takeAwayCode = item.getSale().getCode();
        }
        builder.text(new String[]{takeAwayCode}).alignLeft().bold().print();
        builder.text(new String[]{time, value}).print();
        builder.skipLine();
      }
      String change = FormatUtils.formatCurrencyText(closing.getDevolutionTotal());
      if (Double.parseDouble(closing.getDevolutionTotal()) < 0.0d) {
        change = "-" + change.replace("-", "");
      }
      builder.text(new String[]{"TOTAL", change}).bold().print();
    }
    printSeparator(builder);
    builder.text(new String[]{"VALORES INFORMADOS"}).bold().alignCenter().print();
    // When closing by user, the column header is printed per cashier group inside
    // addPaymentsByGroup instead of once here.
    if (!settings2.isClosingByUser()) {
      printSeparator(builder);
      builder.columns("Metodo", 2, "Informado", 2, "Registrado", 2).bold().setFont(1).print();
    }
    // valueOf throws if the stored closing form is null or is not a SplitMode constant name; any
    // constant other than the two grouped modes prints flat totals.
    switch (SplitMode.valueOf(settings2.getClosingForm())) {
      case BY_PAYMENT_METHOD:
        addPaymentsByGroup(false, builder);
        break;
      case BY_CARD_BRAND:
        addPaymentsByGroup(true, builder);
        break;
      default:
        addPaymentTotals(builder);
        break;
    }
    printSeparator(builder);
    builder.columns("TOTAL", 2, FormatUtils.formatCurrencyText(closing.getTotalPaid()), 2, FormatUtils.formatCurrencyText(closing.getTotalInformed()), 2).bold().print();
    // Follows the same sign rule as the section totals, and the difference line is skipped when
    // the closing has no difference text.
    if ((closing.getDifference() != null) && (!closing.getDifference().isEmpty())) {
      String diff = FormatUtils.formatCurrencyText(closing.getDifference());
      if (Double.parseDouble(closing.getDifference()) < 0.0d) {
        diff = "-" + diff.replace("-", "");
      }
      printSeparator(builder);
      builder.text(new String[]{"DIFERENCA", diff}).bold().print();
    }
    printSeparator(builder);
    builder.text(new String[]{"Assinatura:"}).bold().alignLeft().print();
    printSpacer(builder);
    builder.skipLine().skipLine().skipLine();
    printUnderscoreLine(builder);
    builder.text(new String[]{operator}).alignCenter().print();
    builder.skipLine();
    // Receives null for the name argument and the copy flag, and only then is the receipt finished
    // with the printer's beep setting.
    printReceiptHeader(builder, (String) null, isCopy);
    return finishReceipt(builder, printer.isBeep());
  }

  /**
   * A missing or empty amount is printed as "-" before formatting, while the informed value is
   * passed to the formatter unchanged.
   */
  private void addRow(ReceiptBuilder builder, String method, String amount, String informed) {
    if ((amount == null) || (amount.isEmpty())) {
      amount = "-";
    }
    builder.columns(method, 2, FormatUtils.formatCurrencyText(amount), 2, FormatUtils.formatCurrencyText(informed), 2).print();
  }

  /**
   * Fixed rows for five payment kinds. This is also the fallback when grouped mode has no closing
   * lines.
   */
  private void addPaymentTotals(ReceiptBuilder builder) {
    addRow(builder, "Dinheiro ", closing.getCashTotal(), closing.getCashInformed());
    addRow(builder, "Cartao de credito ", closing.getCreditCardTotal(), closing.getCreditCardInformed());
    addRow(builder, "Cartao de debito ", closing.getDebitCardTotal(), closing.getDebitCardInformed());
    addRow(builder, "Voucher ", closing.getVoucherTotal(), closing.getVoucherInformed());
    addRow(builder, "Outros ", closing.getOtherTotal(), closing.getOtherInformed());
  }

  /**
   * With bandeiras true (card-brand mode), payment lines that carry brands print one row per brand
   * under a heading. Lines without brands, and every line in payment-method mode, print a single
   * row.
   */
  private void addPaymentsByGroup(boolean bandeiras, ReceiptBuilder builder) {
    if ((closing.getClosingLines() == null) || (closing.getClosingLines().isEmpty())) {
      addPaymentTotals(builder);
      return;
    }
    // closing lines grouped by their group key (cashier id)
    Map<String, List<DynamicClosing>> grupos = new HashMap<>();

    // The default key starts with no list, so the first line with that key creates one; a key that
    // never receives a line is skipped when printing.
    grupos.put(closing.getDefaultKey(), null);

    for (DynamicClosing item : closing.getClosingLines()) {
      List<DynamicClosing> list = grupos.get(item.getGroupKey());
      if (FormatUtils.isNull(list)) {
        List<DynamicClosing> data = new ArrayList<>();
        data.add(item);
        grupos.put(item.getGroupKey(), data);
      } else {
        list.add(item);
      }
    }
    // HashMap gives no iteration order, so cashier groups can print in any order.
    for (Map.Entry<String, List<DynamicClosing>> line : grupos.entrySet()) {
      if (!FormatUtils.isNull(line.getValue())) {
        if (settings2.isClosingByUser()) {
          printSeparator(builder);
          // A blank key, a missing user or a user without a name prints the separators with no
          // name between them.
          if (!FormatUtils.isEmptyText(line.getKey())) {
            User cashier = cashierDirectory.findById(line.getKey());
            if ((!FormatUtils.isNull(cashier)) && (!FormatUtils.isEmptyText(cashier.getName()))) {
              String cashierName = cashier.getName();
              builder.text(new String[]{cashierName}).alignCenter().print();
            }
          }
          printSeparator(builder);
          builder.columns("Metodo", 2, "Informado", 2, "Registrado", 2).bold().setFont(1).print();
        }
        for (DynamicClosing dynamic : line.getValue()) {
          boolean addChild = false;
          // Only closings with card info get a blank line before them, and their lines get an
          // indent or name prefix; in payment-method mode the closing's name is also printed as a
          // heading.
          if ((dynamic.getCardInfo() != null) && (!dynamic.getCardInfo().isEmpty())) {
            addChild = true;
            builder.skipLine();
            if (!bandeiras) {
              builder.textUpper(dynamic.getName()).bold().alignLeft().print();
            }
          }
          // Records whether the previous line printed a brand block, so the next plain row starts
          // after a blank line and drops the closing-name prefix.
          boolean dlast = false;
          for (PaymentLine item : dynamic.getLines()) {
            // Example in brand mode for a closing with card info holding lines A (no brands), B
            // (brands), C (no brands): A prints as "name - A", B as heading "name - B" with brand
            // rows, and C after a blank line as "   - C".
            if ((bandeiras) && (item.getBrands() != null) && (!item.getBrands().isEmpty())) {
              builder.skipLine();
              String text = "";
              if (addChild) {
                text = dynamic.getName() + " - ";
              }
              text = text + item.getName();
              builder.textUpper(text).bold().alignLeft().print();
              builder.text(new String[]{"    Bandeira"}).bold().setFont(1).print();

              for (CardBrand brand : item.getBrands()) {
                addRow(builder, "   - " + brand.getName(), brand.getAmount(), brand.getRegisteredAmount());
              }

              dlast = true;
            } else {
              if (dlast) {
                builder.skipLine();
              }
              String text = "";
              if (addChild) {
                text = "   - ";
              }
              if (addChild && bandeiras && !dlast) {
                text = dynamic.getName() + " - ";
              }
              addRow(builder, text + item.getName(), item.getAmount(), item.getRegisteredAmount());
              dlast = false;
            }
          }

        }
      }
    }
  }
}
