package core.integration2;

import core.invoice.model.Sale;

/**
 * Integration told about each sale once it is printed or changed.
 */
public interface SaleNotifier {

	Sale send(Sale sale) throws Exception;

	Sale sendAsync(Sale sale) throws Exception;
}
