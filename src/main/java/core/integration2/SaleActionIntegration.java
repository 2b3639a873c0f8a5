package core.integration2;

import core.invoice.model.Sale;

/**
 * Integration that acts on a sale on request and is notified of it again when a previous notice failed.
 */
public interface SaleActionIntegration {

	void performAction(Sale sale) throws Exception;

	boolean notify(Sale sale) throws Exception;

	boolean notifyAsync(Sale sale) throws Exception;
}
