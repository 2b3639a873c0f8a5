package core.receipt;

import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.Terminal;
import core.config.model.User;
import core.data.model.pos.PrintPoint;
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
    Order order = new CustomerServiceDao().findUngroupedById(orderSheet.getCustomerServiceId());

    String userName = "-";
    User user = orderSheet.getDesk();
    if (user != null) {
      userName = user.getName();
    }
    String table = orderSheet.getTableName();
    if ((FormatUtils.isEmptyText(table)) && (orderSheet.isTotem())) {
      OrderSheet order2 = new CustomerServiceDao().findRequestByUniqueId(orderSheet.getKey());
      if (!FormatUtils.isNull(order2)) {
        table = order2.getAppName();
      }
    }
    ReceiptBuilder builder = createBuilder();
    for (int i = 0; i < settings.getBlankLines(); i++) {
      builder.skipLine();
    }
    if (config.getCompany().getReceiptOptions().isPrintCompanyHeader()) {
      printCompanyHeader(builder, config.getCompany().getCompanyInfo());
      printSeparator(builder);
    }
    builder.text(new String[]{getPrinterConfig().getName()}).partialCut().fullCut().tab();
    builder.skipLine();
    if (orderSheet.isCanceled()) {
      builder.text(new String[]{"CANCELADO"}).align(0).spaceLine(3).bold().fullCut().tab();
      printSeparator(builder);
    }
    if (!FormatUtils.isEmptyText(table)) {
      builder.text(new String[]{table}).align(0).spaceLine(3).bold().fullCut().tab();
      builder.text(new String[]{orderSheet.getCustomerServiceName()}).align(1).spaceLine(1).bold().fullCut().tab();
    } else {
      builder.text(new String[]{orderSheet.getCustomerServiceName()}).align(0).spaceLine(3).bold().fullCut().tab();
    }
    builder.text(new String[]{"Pedido " + orderSheet.getOrder()}).align(1).spaceLine(1).bold().fullCut().tab();
    if ((copy) || (orderSheet.isCanceled())) {
      String dataVenda = FormatUtils.dateMinutesToText(orderSheet.getOrderedAt());
      printSeparator(builder);
      builder.text(new String[]{"Data do Pedido: " + dataVenda}).align(1).fullCut().tab();
    }
    if ((!FormatUtils.isEmptyText(orderSheet.getPreparationMethod())) && (ServiceType.TAKE_AWAY.name().equals(orderSheet.getPreparationMethod()))) {
      printSeparator(builder);
      builder.text(new String[]{"Forma de retirada:"}).align(0).tab();
      builder.text(new String[]{"RETIRADA"}).partialCut().tab();
    }
    printSeparator(builder);
    buildAttendantLine(builder, userName).fullCut().tab();
    if ((!FormatUtils.isNull(order)) && (!FormatUtils.isNull(order.getCustomer())) && (!FormatUtils.isEmptyText(order.getCustomer().getName())) && (!order.getCustomer().isAnonymous())) {
      printSeparator(builder);
      builder.text(new String[]{"cliente: " + order.getCustomer().getName()}).fullCut().bold().tab();
    }
    printSeparator(builder);
    builder.text(new String[]{" Qtdade  | Produto"}).startDocument().tab();
    printSeparator(builder);
    printItemsBlock(builder);
    printSeparator(builder);
    printReceiptHeader(builder, appName, copy);
    return finishReceipt(builder, printer.getModel());
  }

}
