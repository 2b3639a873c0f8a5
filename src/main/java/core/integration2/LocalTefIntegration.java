package core.integration2;

import app.system.FormatUtils;
import core.invoice.model.TefOperation;
import exceptions.ValidationException;
import tef.TefManager;
import tef.TefTransaction;
import tef.model.PaymentMethod;

/**
 * TEF local (pinpad) do tef.TefManager, no gateway (PAYGO ou SITEF) do tef.properties: a venda vai a sendPayment e o
 * estorno a confirmTransaction; as telas da transação vão ao cliente pelo handler.
 */
public class LocalTefIntegration extends BaseIntegration implements TefIntegration {

	@Override
	public void startPayment(TefOperation operation, TefManager.OperationHandler handler) throws Exception {
		TefManager tef = TefManager.getInstance();
		try {
			tef.sendPayment(FormatUtils.parseDoubleOrZero(operation.getTotalValue()), toPaymentMethod(operation.getMethod()),
					operation.getInstallments(), FormatUtils.parseOrgJsonObject(operation.getAddParams()), handler);
		} catch (Exception e) {
			throw new ValidationException(e.getMessage());
		}
		fill(operation, tef.getTransaction());
	}

	@Override
	public void reversePayment(TefOperation operation, TefManager.OperationHandler handler) throws Exception {
		TefTransaction sale = new TefTransaction();
		sale.setAmount(FormatUtils.parseDoubleOrZero(operation.getTotalValue()));
		sale.setPaymentMethod(toPaymentMethod(operation.getMethod()));
		sale.setTimestamp(FormatUtils.parseDateTimeNoMillis(operation.getDatetime()));
		sale.setNsu(operation.getNumberReceipt());
		sale.setInstallments(operation.getAuthCode());
		TefManager tef = TefManager.getInstance();
		try {
			tef.confirmTransaction(sale, handler);
		} catch (Exception e) {
			throw new ValidationException(e.getMessage());
		}
		TefOperation cancel = new TefOperation();
		cancel.setTotalValue(operation.getTotalValue());
		cancel.setPayMethod(operation.getPayMethod());
		fill(cancel.toOperation(), tef.getTransaction());
		operation.setCancelOperation(cancel);
	}

	@Override
	public boolean isAvailable() {
		return !FormatUtils.isNull(TefManager.getInstance().loadConfig());
	}

	@Override
	public void confirm() {
		try {
			TefManager.getInstance().abortOperation();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Os drivers guardam o comprovante do cliente em receiptId, o do estabelecimento em cardBrand e a autorização
	// (PayGo) ou o NSU do SiTef em installments, que o estorno devolve a eles
	private void fill(TefOperation operation, TefTransaction transaction) {
		operation.setGateway(getName());
		operation.setMessage(transaction.getAuthorization());
		operation.setCustomerReceipt(transaction.getReceiptId());
		operation.setSellerReceipt(transaction.getCardBrand());
		operation.setNumberReceipt(transaction.getNsu());
		operation.setAuthCode(transaction.getInstallments());
		operation.setDatetime(FormatUtils.formatDateTime(transaction.getTimestamp()));
	}

	private static PaymentMethod toPaymentMethod(String name) {
		for (PaymentMethod method : PaymentMethod.values()) {
			if (method.name().equalsIgnoreCase(name)) {
				return method;
			}
		}
		return PaymentMethod.OTHER;
	}
}
