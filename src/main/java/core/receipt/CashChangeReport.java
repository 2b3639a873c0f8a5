/*
 * Prints a slip for one cash movement held in an Attribute. execute builds the receipt through
 * getPrinter, stores its buffer with setFooter, then hands it to PrintReportBase.execute, which
 * logs and dispatches the job. The configuration comes from the current app session, not from the
 * caller.
 */
package core.receipt;

import core.data.mongo.AppSessionDao;
import core.data.model.pos.Attribute;
import core.printer.model.PrintPoint;
import core.config.model.User;
import core.enums.ReportType;
import app.system.FormatUtils;
import br.com.mibezo.core.ReceiptBuilder;

import java.net.Socket;

public class CashChangeReport extends PrintReportBase implements ReceiptFormatter {

    private final Attribute attribute;

    public CashChangeReport(PrintPoint printer, Attribute attribute, boolean isCopy, Socket socket) {
        // The attribute's key becomes the object id written to the print log. A null socket is
        // tolerated by the base constructor and leaves the client IP unset.
        super(new AppSessionDao().findCurrent(), attribute.getKey(), printer, isCopy, socket);
        this.attribute = attribute;
    }

    @Override
    public ReportType getReportType() {
        return ReportType.PICK_CHANGE;
    }

    @Override
    public void execute() {
        // Building must run before super.execute, because the base class sends whatever setFooter
        // stored; without it the job would carry null content.
        setFooter(getPrinter().getBuffer());
        super.execute();
    }

    @Override
    public ReceiptBuilder getPrinter() {
        String userName = "-";
        User user = attribute.getUser();
        if (user != null) {
            userName = user.getName();
        }
        String dataHora = FormatUtils.dateMinutesToText(attribute.getCreatedAt());
        String valor = FormatUtils.formatCurrencyText(attribute.getValue());
        ReceiptBuilder delegate = createBuilder();
        String type = "Reforco";
        String category = "Transferencia";
        String description = "Sem descricao";

        // Only type PICK is a withdrawal: the title word switches to Sangria and the amount gets a
        // leading minus, so a formatted value X prints as -X. Every other type keeps the Reforco
        // defaults.
        if (attribute.getType().equals("PICK")) {
            type = "Sangria";
            valor = "-" + valor;
        }

        // A non-empty reference turns the category into Pagamento for PICK or Recebimento
        // otherwise; without a reference it stays Transferencia.
        if (attribute.getReference() != null && !attribute.getReference().isEmpty()) {
            category = attribute.getType().equals("PICK") ? "Pagamento" : "Recebimento";
        }

        if (attribute.getDescription() != null && !attribute.getDescription().isEmpty()) {
            description = attribute.getDescription();
        }

        delegate.text(type + " - " + category).bold().alignCenter().print();
        printSeparator(delegate);
        buildOperatorLine(delegate, userName).setFont(1).alignCenter().print();
        printSeparator(delegate);
        delegate.text("Data/Hora", dataHora).setFont(1).print();
        delegate.text("Valor", valor).setFont(1).print();
        delegate.text("Observacao: " + description).setFont(1).alignLeft().print();
        delegate.skipLines(6);
        printUnderscoreLine(delegate);
        delegate.text(userName).alignCenter().print();
        delegate.skipLines(3);
        printReceiptHeader(delegate, (String) null, isCopy);
        return finishReceipt(delegate, printer.isBeep());
    }

}
