package core.integration2;

import core.invoice.model.Sale;

/**
 * Integration that follows the life of a sale: started, confirmed and canceled.
 */
public interface SaleIntegration {

	Sale startSale(Sale sale) throws Exception;

	Sale confirmSale(Sale sale) throws Exception;

	Sale cancelSale(Sale sale) throws Exception;
}
