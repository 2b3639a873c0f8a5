package core.sync.runner;

import core.invoice.model.FiscalInvoice;
import functional.ThrowingSupplier;

/**
 * Runs jobs that return an invoice one at a time, holding this class's lock.
 */
public class ModelResultRunner {

	public static synchronized FiscalInvoice call(ThrowingSupplier<FiscalInvoice> job) throws Exception {
		return job.accept();
	}

}
