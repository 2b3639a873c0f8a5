/*
 * Collects the payment entries of an invoice together with an optional change amount. It refuses
 * an empty list before handing the entries to XmlUtil for validation.
 */
package nfe.pagamento;

import cfe.util.XmlUtil;

import exceptions.NfeValidationException;

import java.util.ArrayList;
import java.util.List;

import nfe.group.XmlGroup;

public class PaymentGroup extends XmlGroup {
	private List<PaymentDetail> payments;
	private String troco;

	/**
	 * Created on first access, so callers can add entries straight away, even after
	 * setPayments(null).
	 */
	public List<PaymentDetail> getPayments() {
		if ( payments == null ) {
			payments = new ArrayList<>();
		}
		return payments;
	}

	public void setPayments(List<PaymentDetail> payments) {
		this.payments = payments;
	}

	public String getTroco() {
		return troco;
	}

	public void setTroco(String troco) {
		this.troco = troco;
	}

	@Override
	public boolean validate() throws Exception {
		if ( getPayments().isEmpty()) {
			throw new NfeValidationException("É obrigatório informar pelo menos um pagamento");
		}
		XmlUtil.allValid(getPayments());
		return true;
	}

	@Override
	public void writeXml() throws Exception {
		openTag("pag");
		// All payment entries are written before vTroco.
		writeChildren(getPayments());
		writeValue("vTroco", getTroco());
	}
	
}
