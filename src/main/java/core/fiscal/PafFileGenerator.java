package core.fiscal;

import app.system.FormatUtils;
import core.company.Company;
import core.company.SoftwareHouse;
import core.config.model.Terminal;
import core.data.mongo.AppSessionDao;
import core.data.mongo.InvoiceSettingsRepository;
import core.data.mongo.ProductDao;
import core.data.mongo.ProductStockBalanceDao;
import core.data.mongo.SaleDao;
import core.enums.ProcessingStatus;
import core.invoice.model.FiscalInvoice;
import core.invoice.model.Payment;
import core.invoice.model.Product;
import core.invoice.model.Sale;
import core.kds.model.AppFileFilter;
import core.kds.model.ItemFilter;
import core.kds.model.SaleFilter;
import core.model.stock.ProductStock;
import exceptions.ValidationException;

import java.math.BigDecimal;
import java.util.Arrays;

import static core.constants.IntegrationConstants.TYPE_I;
import static core.constants.IntegrationConstants.TYPE_II;
import static core.constants.IntegrationConstants.TYPE_III;

/**
 * Arquivos eletrônicos do PAF-NFC-e gerados sob pedido: TYPE_I estoque, TYPE_II movimento do período
 * (documentos fiscais com totais e pagamentos) e TYPE_III identificação do programa e do estabelecimento.
 * Texto simples: um registro por linha, o tipo do registro no início e os campos separados por "|".
 */
public class PafFileGenerator {

    private final AppFileFilter filter;

    private final StringBuilder text = new StringBuilder();

    public PafFileGenerator(AppFileFilter filter) {
        this.filter = filter;
    }

    public String generate(String fileType) throws ValidationException {
        if (!Arrays.asList(TYPE_I, TYPE_II, TYPE_III).contains(fileType)) {
            throw new ValidationException("Tipo de arquivo inválido: " + fileType);
        }
        Company company = new InvoiceSettingsRepository().findSettings();
        if (FormatUtils.isNull(company)) {
            throw new ValidationException("Configurações fiscais da empresa não encontradas.");
        }
        line("EMPRESA", company.getCnpj(), company.getIe(), company.getIm(), company.getName(), company.getTradeName());

        if (TYPE_I.equals(fileType)) {
            appendStock();
        } else if (TYPE_II.equals(fileType)) {
            appendMovement();
        } else {
            appendProgram(company.getSoftwareHouse());
        }
        return text.toString();
    }

    // Todos os produtos com stock_total; senão só os buscados (código ou nome)
    private void appendStock() {
        if (!filter.isStockTotal() && filter.getSearch().isEmpty()) {
            return;
        }
        ItemFilter items = new ItemFilter();
        if (!filter.isStockTotal()) {
            items.getCodes().addAll(filter.getSearch());
        }
        ProductStockBalanceDao balances = new ProductStockBalanceDao();
        for (Product product : new ProductDao().findByExample(items)) {
            ProductStock stock = balances.findById(product.getId());
            line("ESTOQUE", product.getCode(), product.getName(), product.getUnitForDisplay(),
                    FormatUtils.formatDoubleScale(FormatUtils.isNull(stock) ? null : stock.getBalance(), 3));
        }
    }

    // Vendas com documento fiscal emitidas no período, seus pagamentos e o total das não canceladas
    private void appendMovement() {
        line("PERIODO", filter.getDateFrom(), filter.getDateTo());
        BigDecimal total = BigDecimal.ZERO;
        int count = 0;
        for (Sale sale : new SaleDao().findSales(null, null, -1, new SaleFilter(), "createdAt", 1)) {
            FiscalInvoice invoice = sale.getInvoice();
            if (FormatUtils.isNull(invoice) || !inPeriod(sale.getCreatedAt())) {
                continue;
            }
            BigDecimal value = FormatUtils.parseDecimalOrZero(sale.getTotalValueText());
            boolean canceled = sale.isStatusCanceled() || ProcessingStatus.CANCELED.name().equals(invoice.getFiscalStatus());
            line("DOCUMENTO", sale.getCreatedAt(), invoice.getInvoiceNumber(), invoice.getInvoiceSerie(),
                    invoice.getInvoiceKey(), invoice.getFiscalStatus(), canceled ? "CANCELADA" : "EMITIDA",
                    FormatUtils.formatMoneyPlain(value));
            for (Payment payment : sale.getPayments()) {
                line("PAGAMENTO", invoice.getInvoiceNumber(), payment.getType(), payment.getPaymentMethodName(),
                        FormatUtils.formatMoneyPlain(FormatUtils.parseDecimalOrZero(payment.getValue())));
            }
            if (!canceled) {
                total = total.add(value);
                count++;
            }
        }
        line("TOTAL", count, FormatUtils.formatMoneyPlain(total));
    }

    // Datas "yyyy-MM-dd" (com ou sem hora), comparadas como texto com a data de criação da venda
    private boolean inPeriod(String date) {
        if (FormatUtils.isEmptyText(date)) {
            return false;
        }
        String from = filter.getDateFrom();
        String to = filter.getDateTo();
        return (FormatUtils.isEmptyText(from) || date.compareTo(from) >= 0)
                && (FormatUtils.isEmptyText(to) || date.substring(0, Math.min(date.length(), to.length())).compareTo(to) <= 0);
    }

    private void appendProgram(SoftwareHouse softwareHouse) {
        Terminal terminal = new AppSessionDao().findCurrent();
        line("PROGRAMA", filter.getAppName(), filter.getAppVersion(),
                FormatUtils.isNull(terminal) ? null : terminal.getKey(),
                FormatUtils.isNull(terminal) ? null : terminal.getVersionCode());
        if (!FormatUtils.isNull(softwareHouse)) {
            line("DESENVOLVEDORA", softwareHouse.getCnpj(), softwareHouse.getIe(), softwareHouse.getIm(), softwareHouse.getName());
        }
    }

    private void line(String type, Object... fields) {
        text.append(type);
        for (Object field : fields) {
            text.append('|').append(FormatUtils.isNull(field) ? "" : field.toString().replace("|", " "));
        }
        text.append('\n');
    }
}
