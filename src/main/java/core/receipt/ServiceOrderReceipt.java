/*
 * Prints a service order ticket for one order sheet: the printer's name as title, a cancel mark,
 * the table or service name, the order number, a pickup notice, the attendant, the customer and
 * then the item list. It looks up the related order for the customer name and, for totem orders
 * without a table, a request record for a label. execute builds the ticket through getPrinter and
 * sets its buffer as the footer before the base report runs.
 */
package core.receipt;

import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.Terminal;
import core.config.model.User;
import core.printer.model.PrintPoint;
import core.invoice.model.Combo;
import core.invoice.model.Product;
import core.order.Order;
import core.order.OrderSheet;
import core.data.mongo.CustomerServiceDao;
import core.enums.ReportType;
import core.enums.ServiceType;

import app.system.FormatUtils;

import java.net.Socket;
import java.util.List;

public class ServiceOrderReceipt extends ItemListReceipt {

  private final OrderSheet orderSheet;

  public ServiceOrderReceipt(
          Terminal terminal,
          PrintPoint point, 
          OrderSheet orderSheet,
          List<Product> products,
          List<Combo> combos,
          boolean copy,
          Socket socket) {
    
    super(terminal, orderSheet.getKey(), point, products, combos, copy, socket);
    this.orderSheet = orderSheet;
  }

  @Override
  public ReportType getReportType() {
    return ReportType.CUSTOMER_SERVICE_ORDER;
  }

  @Override
  public void execute() {
    setFooter(getPrinter().getBuffer());
    super.execute();
  }

  @Override
  public ReceiptBuilder getPrinter() {
    String appName = "-";
    if ((orderSheet.getAppName() != null) && (!orderSheet.getAppName().isEmpty())) {
      appName = orderSheet.getAppName();
    }
    // May return null; the customer line below checks for that before reading it.
    Order order = new CustomerServiceDao().findUngroupedById(orderSheet.getCustomerServiceId());

    String userName = "-";
    User user = orderSheet.getDesk();
    if (user != null) {
      userName = user.getName();
    }
    String table = orderSheet.getTableName();
    // A totem order with no table name borrows the app name of the request stored under the
    // sheet's key, so the ticket still carries a big label.
    if ((FormatUtils.isEmptyText(table)) && (orderSheet.isTotem())) {
      OrderSheet order2 = new CustomerServiceDao().findRequestByUniqueId(orderSheet.getKey());
      if (!FormatUtils.isNull(order2)) {
        table = order2.getAppName();
      }
    }
    ReceiptBuilder builder = createBuilder();
    // Leading blank lines come from the printer settings; zero gives none.
    for (int i = 0; i < settings.getBlankLines(); i++) {
      builder.skipLine();
    }
    if (config.getGeneralOptions().isHeaderCoupon()) {
      printCompanyHeader(builder, config.getGeneralSetting().getCompany());
      printSeparator(builder);
    }
    builder.text(new String[]{getPrinterConfig().getName()}).boldLarge().alignCenter().print();
    builder.skipLine();
    if (orderSheet.isCanceled()) {
      builder.text(new String[]{"CANCELADO"}).setFont(0).setSize(3).bold().alignCenter().print();
      printSeparator(builder);
    }
    // With a table, the table prints large and the service name small below it; without one, the
    // service name takes the large slot.
    if (!FormatUtils.isEmptyText(table)) {
      builder.text(new String[]{table}).setFont(0).setSize(3).bold().alignCenter().print();
      builder.text(new String[]{orderSheet.getCustomerServiceName()}).setFont(1).setSize(1).bold().alignCenter().print();
    } else {
      builder.text(new String[]{orderSheet.getCustomerServiceName()}).setFont(0).setSize(3).bold().alignCenter().print();
    }
    builder.text(new String[]{"Pedido " + orderSheet.getOrder()}).setFont(1).setSize(1).bold().alignCenter().print();
    // The order date is shown only on copies and on canceled orders.
    if ((isCopy) || (orderSheet.isCanceled())) {
      String dataVenda = FormatUtils.dateMinutesToText(orderSheet.getCreatedAt());
      printSeparator(builder);
      builder.text(new String[]{"Data do Pedido: " + dataVenda}).setFont(1).alignCenter().print();
    }
    // Only a TAKE_AWAY preparation method prints the pickup notice.
    if ((!FormatUtils.isEmptyText(orderSheet.getPreparationMethod())) && (ServiceType.TAKE_AWAY.name().equals(orderSheet.getPreparationMethod()))) {
      printSeparator(builder);
      builder.text(new String[]{"Forma de retirada:"}).setFont(0).print();
      builder.text(new String[]{"RETIRADA"}).boldLarge().print();
    }
    printSeparator(builder);
    buildAttendantLine(builder, userName).alignCenter().print();
    // The customer is printed only when the order and customer exist and the customer has a name
    // and is not anonymous.
    if ((!FormatUtils.isNull(order)) && (!FormatUtils.isNull(order.getCustomer())) && (!FormatUtils.isEmptyText(order.getCustomer().getName())) && (!order.getCustomer().isAnonymous())) {
      printSeparator(builder);
      builder.text(new String[]{"cliente: " + order.getCustomer().getName()}).alignCenter().bold().print();
    }
    printSeparator(builder);
    builder.text(new String[]{" Qtdade  | Produto"}).alignLeft().print();
    printSeparator(builder);
    // The item rows are written by printReceipt between the column header and the closing
    // separator.
    printReceipt(builder);
    printSeparator(builder);
    printReceiptHeader(builder, appName, isCopy);
    return finishReceipt(builder, printer.isBeep());
  }

}
