/*
 * Holds the card details of one payment and writes them as the card element of a payment entry.
 * The constructor takes tBand, and the other fields are filled by setters. validate checks the
 * required combinations, while writeXml writes the fields as they stand without checking them.
 */
package nfe.pagamento;

import exceptions.NfeValidationException;
import java.math.BigDecimal;

import nfe.group.XmlGroup;

public class CardPayment extends XmlGroup {
	private String tpIntegra;
	private String cnpj;
	private String tBand;
	private String cAut;
	private String cnpjReceb;
	private String idTermPag;
	// the card group has no value tag in the NF-e layout: the value is kept, not written
	private BigDecimal cardValue;

	/**
	 * tBand is taken here because validate requires it; a later setTBand(null) still makes
	 * validate throw.
	 */
	public CardPayment(String tBand) {
		super();
		this.tBand = tBand;
	}
	
	public String getTpIntegra() {
		return tpIntegra;
	}

	public void setTpIntegra(String tpIntegra) {
		this.tpIntegra = tpIntegra;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getTBand() {
		return tBand;
	}

	public void setTBand(String tBand) {
		this.tBand = tBand;
	}

	public String getCAut() {
		return cAut;
	}

	public void setCAut(String cAut) {
		this.cAut = cAut;
	}

	public String getCnpjReceb() {
		return cnpjReceb;
	}

	public void setCnpjReceb(String cnpjReceb) {
		this.cnpjReceb = cnpjReceb;
	}

	public String getIdTermPag() {
		return idTermPag;
	}

	public void setIdTermPag(String idTermPag) {
		this.idTermPag = idTermPag;
	}

	public void setCardValue(BigDecimal cardValue) {
		this.cardValue = cardValue;
	}

	@Override
	public boolean validate() throws NfeValidationException {
		// Checked even though the constructor sets it, since the setter can clear it.
		if ( getTBand() == null ) {
			throw new NfeValidationException("O tBand é obrigatorio na indicacao do cartao da forma de pagamento");
		}
		// A null tpIntegra skips this block, leaving cAut and CNPJ optional. "2" also skips it,
		// and any other value, such as "1", makes both required.
		if ( getTpIntegra() != null && !getTpIntegra().equals("2")) {
			if ( getCAut() == null ) {
				throw new NfeValidationException("O cAut é obrigatorio na indicacao do cartao da forma de pagamento");
			}
			if ( getCnpj() == null ) {
				throw new NfeValidationException("O CNPJ é obrigatorio na indicacao do cartao da forma de pagamento");
			}
		}
		return true;
	}

	@Override
	public void writeXml() throws Exception {
		// The order of these calls sets the order of the child elements; cardValue is not among
		// them.
		openTag("card");
		writeValue("tpIntegra", getTpIntegra());
		writeValue("CNPJ", getCnpj());
		writeValue("tBand", getTBand());
		writeValue("cAut", getCAut());
		writeValue("CNPJReceb", getCnpjReceb());
		writeValue("idTermPag", getIdTermPag());
	}

}
