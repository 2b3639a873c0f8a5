package core.integration2;

import core.invoice.model.Payment;
import core.invoice.model.Sale;
import core.invoice.model.SaleItem;

/**
 * Integration that issues gift cards and redeems card payments.
 */
public interface CardIntegration {

	SaleItem preAuthorizeGiftCard(Sale sale, SaleItem item) throws Exception;

	void activateGiftCard(Sale sale, SaleItem item) throws Exception;

	void cancelGiftCard(Sale sale, SaleItem item) throws Exception;

	Payment preRedeemPayment(Sale sale, Payment payment) throws Exception;

	void redeemPayment(Sale sale, Payment payment) throws Exception;

	void cancelPayment(Sale sale, Payment payment) throws Exception;
}
