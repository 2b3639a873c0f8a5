package core.integration2;

import core.invoice.model.TefOperation;
import tef.TefManager;

/**
 * Card payment (TEF) served by an integration.
 */
public interface TefIntegration {

	void startPayment(TefOperation operation, TefManager.OperationHandler handler) throws Exception;

	void reversePayment(TefOperation operation, TefManager.OperationHandler handler) throws Exception;

	boolean isAvailable();

	void confirm();
}
