/*
 * Decides, on its own thread, whether a sale needs an invoice job and submits it to the "invoice"
 * queue with a delayed time. It reads the settings' NFe type flag, loads the sale by id and asks
 * SatHandlerFactory for a tax handler, then picks a job from those three values. Any exception is
 * printed and the thread ends without submitting.
 */
package core.async;

import core.invoice.model.Sale;
import core.data.mongo.AppSessionDao;
import core.data.mongo.SaleDao;
import core.fiscal.AbstractTaxCalculator;
import core.fiscal.SatHandlerFactory;
import core.jobs.BaseJob;
import core.jobs.api.SaleInvoiceJob;
import core.queue.JobSubmitter;

import java.util.Date;

public class InvoiceThread extends Thread {

    private final String saleId;

    public InvoiceThread(String saleId) {
        this.saleId = saleId;
    }

    @Override
    public void run() {
        try {
            int flagNf = new AppSessionDao().getSettingsFlags().getNfeType();
            Sale sale = new SaleDao().findById(saleId);
            AbstractTaxCalculator taxCalculator = new SatHandlerFactory().createHandler(sale);

            // A handler whose type equals the flag, or any flag other than 0 and 55, uses the
            // handler's offline job. Without a handler, a SaleInvoiceJob is created only when the
            // flag is 65 and the sale has a devolution pending. Every other combination submits
            // nothing.
            BaseJob baseJob = null;

            if (taxCalculator != null) {
                if (taxCalculator.getType() == flagNf) {
                    baseJob = taxCalculator.createOfflineJob();
                } else if (flagNf != 0 && flagNf != 55) {
                    baseJob = taxCalculator.createOfflineJob();
                }
            } else if (flagNf == 65 && sale.isDevolutionPending()) {
                baseJob = new SaleInvoiceJob(saleId);
            }

            if (baseJob != null) {
                // scheduled five minutes ahead
                new JobSubmitter(baseJob, "invoice", String.valueOf(new Date().getTime() + (60L * 1000L * 5L)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
