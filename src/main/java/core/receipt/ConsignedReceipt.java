/*
 * Prints a consigned report: execute sets the consigned-to text as the footer and defers to the
 * base report, which gets its type by name rather than through getReportType.
 */
package core.receipt;

import br.com.mibezo.core.ReceiptBuilder;
import core.config.model.Terminal;
import core.printer.model.PrintPoint;
import core.enums.ReportType;

import java.net.Socket;

public class ConsignedReceipt extends PrintReportBase implements ReceiptFormatter {

  private final String title;
  private final String consignedTo;

  public ConsignedReceipt(Terminal terminal, PrintPoint point, String consignedTo, String title, boolean copy, Socket socket) {
    super(terminal, title, point, copy, socket);
    this.title = title;
    this.consignedTo = consignedTo;
  }

  @Override
  public String getReportTypeName() {
    return ReportType.CONSIGNED.toString();
  }

  @Override
  public void execute() {
    setFooter(consignedTo);
    super.execute();
  }

  /**
   * Builds no layout; execute never calls it, so the footer text is all this report supplies.
   */
  @Override
  public ReceiptBuilder getPrinter() {
    return null;
  }

}
