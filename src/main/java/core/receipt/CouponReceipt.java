/*
 * Prints a consumption coupon for one product or one combo read from the coupon's stored JSON,
 * framed by the company header, the order number, the issue date, the coupon value, an optional
 * expiry date and the customer name. execute builds the receipt through getPrinter and sets its
 * buffer as the footer before running the base report.
 */
package core.receipt;

import com.google.gson.JsonObject;

import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.Terminal;
import core.printer.model.PrintPoint;
import core.invoice.model.Combo;
import core.invoice.model.ConsumptionCoupon;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.enums.ReportType;

import app.system.FormatUtils;

import java.math.BigDecimal;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class CouponReceipt extends PrintReportBase implements ReceiptFormatter {

  private final ConsumptionCoupon coupon;
  private final Sale tab;

  public CouponReceipt(Terminal terminal, ConsumptionCoupon coupon, Sale tab, PrintPoint point, boolean copy, Socket socket) {
    super(terminal, coupon.getKey(), point, copy, socket);
    this.coupon = coupon;
    this.tab = tab;
  }

  @Override
  public ReportType getReportType() {
    return ReportType.CONSUMPTION_COUPON;
  }

  @Override
  public void execute() {
    setFooter(getPrinter().getBuffer());
    super.execute();
  }

  @Override
  public ReceiptBuilder getPrinter() {
    // Uses the tab's app name when present, otherwise "-", and passes it to printReceiptHeader at
    // the end.
    String customerName = "-";
    if ((tab.getAppName() != null) && (!tab.getAppName().isEmpty())) {
      customerName = tab.getAppName();
    }
    String dataVenda = FormatUtils.dateMinutesToText(tab.getRegistrationDate());

    ReceiptBuilder builder = createBuilder();
    printCompanyHeader(builder, config.getGeneralSetting().getCompany());
    printSeparator(builder);
    printOrderNumber(builder, String.valueOf(tab.getNumber()));
    printSeparator(builder);
    builder.text(new String[]{"Data de Emissao: " + dataVenda}).setFont(1).alignCenter().print();
    printSeparator(builder);
    printBlankLine(builder);
    JsonObject jprod = this.coupon.getProductJson();
    // JSON with no "products" member is read as a single Product; JSON that has one is read as a
    // Combo and printed through printProductGroup.
    if (!jprod.has("products")) {
      Product product = (Product) new Product().fromJson2(jprod.toString());
      // A product with no attributes, removed components or additionals prints only its name,
      // large and centered. Any customisation sends it through printItemRows as a one-item list so
      // those details are printed too.
      if ((product.getAttributes().isEmpty()) && (product.getRemovedComponents().isEmpty()) && (product.getAdditionals().isEmpty())) {
        builder.text(new String[]{product.getName()}).setFont(0).boldLarge().alignCenter().print();
        if (!builder.isReady()) {
          builder.skipLine().skipLine();
        }
      } else {
        List<Product> list = new ArrayList<>();
        list.add(product);
        printItemRows(builder, list, null, config, settings);
      }
    } else {
      printProductGroup(builder, (Combo) new Combo().fromJson2(jprod.toString()), config, settings);
    }
    builder.skipLine();
    // toPlainString keeps the value free of exponent notation before it is formatted as currency.
    String value = FormatUtils.formatCurrencyText(BigDecimal.valueOf(this.coupon.getValue()).toPlainString());
    builder.text(new String[]{value}).setFont(0).boldLarge().alignCenter().print();
    builder.skipLine();
    if (!builder.isReady()) {
      builder.skipLine().skipLine().skipLine();
    }
    // Leaves as many blank lines as the coupon's copies count, plus one.
    builder.skipLines(this.coupon.getCopies()).skipLine();
    // The expiry line is optional, and it gets the same extra spacing as the value when the
    // builder is not ready.
    if (this.coupon.getExpiration() != null) {
      String expireDate = FormatUtils.dateMinutesToText(this.coupon.getExpiration());
      builder.text(new String[]{"Valido ate: " + expireDate}).alignCenter().print();
      builder.skipLine();
      if (!builder.isReady()) {
        builder.skipLine().skipLine().skipLine();
      }
    }
    printSeparator(builder);
    printReceiptHeader(builder, customerName, isCopy);
    return finishReceipt(builder, printer.isBeep());
  }

}
