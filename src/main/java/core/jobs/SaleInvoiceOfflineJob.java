/*
 * Issues the fiscal invoice for a stored sale offline, or returns the one it already has. run
 * loads the sale by uniqueId and stops with a message when it is missing or canceled. An existing
 * invoice is reused as a reprint. Otherwise run applies the satId and appId overrides, asks
 * SatHandlerFactory for a calculator, runs it and saves the invoice status; for sales not flagged
 * posA it also submits the calculator's follow-up job to the "pos" queue. The caller reads
 * message, invoice and reprint after run.
 */
package core.jobs;

import com.google.gson.annotations.SerializedName;

import core.enums.BackgroundJob;
import core.data.mongo.SaleDao;
import core.invoice.model.FiscalInvoice;
import core.invoice.model.Sale;
import core.fiscal.AbstractTaxCalculator;
import core.fiscal.SatException;
import core.fiscal.SatHandlerFactory;
import core.queue.JobSubmitter;

import java.net.Socket;

public class SaleInvoiceOfflineJob implements BaseJob<SaleInvoiceOfflineJob> {

    @Override
    public BackgroundJob getJobType() {
        return BackgroundJob.SALE_INVOICE_OFFLINE;
    }

    @SerializedName("uniqueId")
    private String uniqueId;

    @SerializedName("message")
    private String message;

    @SerializedName("reprint")
    private boolean reprint;

    @SerializedName("invoice")
    private FiscalInvoice invoice;

    @SerializedName("satId")
    private String satId;

    @SerializedName("appId")
    private Integer appId;

    /**
     * Transient, so it is not serialized with the job; setSocket must be called after
     * deserializing and before run for the calculator to receive it.
     */
    private transient Socket socket;

    public SaleInvoiceOfflineJob(String uniqueId, String satId, Integer appId) {
        this.uniqueId = uniqueId;
        this.satId = satId;
        this.appId = appId;
    }

    public FiscalInvoice getInvoice() {
        return invoice;
    }

    public String getMessage() {
        return message;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean isReprint() {
        return reprint;
    }

    /**
     * Returns false only when the calculator yields no invoice. Not found, canceled, reprint,
     * configuration conflict and SatException all return true with the reason in message, and
     * other exceptions propagate.
     */
    @Override
    public boolean run() throws Exception {
        SaleDao dao = new SaleDao();
        Sale sale = dao.findById(uniqueId);
        if (sale == null) {
            message = "Venda não encontrada.";
            return true;
        } else {
            if (sale.getCanceled() != null) {
                message = "Venda cancelada.";
                return true;
            } else if (sale.getInvoice() != null) {
                invoice = sale.getInvoice();
                message = invoice.getMessage();
                reprint = true;
                return true;
            } else {
                // An empty or null satId, or a null appId, leaves the sale's own value in place.
                if (satId != null && !satId.isEmpty()) {
                    sale.setSatId(satId);
                }
                if (appId != null) {
                    sale.setAppId(appId);
                }
                try {
                    AbstractTaxCalculator calculator = new SatHandlerFactory().createHandler(sale);
                    // A null calculator means the factory found no usable handler for this sale.
                    if (calculator == null) {
                        message = "Conflito de configurações.";
                        return true;
                    } else {
                        calculator.setSocket(this.socket);
                        invoice = calculator.executeWithDefault();
                        if (invoice == null) {
                            message = "Houve um erro ao tentar recuperar o cupom.";
                            return false;
                        } else {
                            if (sale.getNumber() != null) {
                                invoice.setSaleNumber(String.valueOf(sale.getNumber()));
                            }
                            // Uses the sale's satId and appId, which now hold any overrides
                            // applied above.
                            dao.updateInvoiceStatus(getUniqueId(), invoice, sale.getSatId(), sale.getAppId());

                            if (!sale.isPosA()) {
                                new JobSubmitter(calculator.createJob(), "pos");
                            }

                            message = invoice.getMessage();
                            return true;
                        }
                    }
                } catch (SatException e) {
                    e.printStackTrace();
                    message = e.getMessage();
                    return true;
                }
            }
        }
    }
}
