/*
 * Models one payment entry: the term and method are fixed at construction, the other values are
 * set later, and an optional card sub-group can be attached. PaymentGroup keeps a list of these
 * entries and hands it to its own validation and writing steps.
 */
package nfe.pagamento;

import cfe.util.XmlUtil;

import nfe.codigos.PaymentMethod;
import nfe.codigos.PaymentTerm;
import nfe.group.XmlGroup;

public class PaymentDetail extends XmlGroup {
	private final PaymentTerm indPag;
	private final PaymentMethod tPag;
	private String xPag;
	private String vPag;
	private String dPag;
	private String cnpjPag;
	private String ufPag;
	private CardPayment card;
	

	/**
	 * Both values are final, so changing the term or method needs a new instance; null is not
	 * rejected here, only in validate.
	 */
	public PaymentDetail(PaymentTerm indPag, PaymentMethod tPag) {
		super();
		this.indPag = indPag;
		this.tPag = tPag;
	}

	
	public PaymentTerm getIndPag() {
		return indPag;
	}

	public PaymentMethod getTPag() {
		return tPag;
	}

	public String getXPag() {
		return xPag;
	}

	public void setXPag(String xPag) {
		this.xPag = xPag;
	}

	public String getVPag() {
		return vPag;
	}

	public void setVPag(String vPag) {
		this.vPag = vPag;
	}

	public String getDPag() {
		return dPag;
	}

	public void setDPag(String dPag) {
		this.dPag = dPag;
	}

	public String getCnpjPag() {
		return cnpjPag;
	}

	public void setCnpjPag(String cnpjPag) {
		this.cnpjPag = cnpjPag;
	}

	public String getUfPag() {
		return ufPag;
	}

	public void setUfPag(String ufPag) {
		this.ufPag = ufPag;
	}
	
	

	public CardPayment getCard() {
		return card;
	}


	public void setCard(CardPayment card) {
		this.card = card;
	}


	@Override
	public boolean validate() throws Exception{
		// The checks run in order: indPag, tPag, then vPag. The enum fields go through
		// requireNotNull, and vPag, held as a String, goes through requireText.
		XmlUtil.requireNotNull(getIndPag(), "indPag do pagamento");
		XmlUtil.requireNotNull(getTPag(), "tPag do pagamento");
		XmlUtil.requireText(getVPag(), "vPag do pagamento");
		XmlUtil.isEmptyNode(getCard());
		
		return true;
	}

	@Override
	public void writeXml() throws Exception {
		// The call order sets the element order. indPag and tPag are passed as enums to
		// writeEnumField, and the card child is written last, after UFPag.
		openTag("detPag");
		
		writeEnumField("indPag", getIndPag());
		writeEnumField("tPag", getTPag());
		writeValue("xPag", getXPag());
		writeValue("vPag", getVPag());
		writeValue("dPag", getDPag());
		writeValue("CNPJPag", getCnpjPag());
		writeValue("UFPag", getUfPag());
		writeChild(getCard());
	}

}
